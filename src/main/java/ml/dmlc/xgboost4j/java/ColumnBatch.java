package ml.dmlc.xgboost4j.java;

/**
 * Specialized column holding a batch of data.
 */
public abstract class ColumnBatch extends Column {

  /**
   * Returns this batch's features serialized as a JSON string.
   */
  public abstract String toFeaturesJson();

}
