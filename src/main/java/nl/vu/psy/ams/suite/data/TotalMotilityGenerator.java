/*
 * Computes two motion series for the open recording from the three per-axis files AVX.dbin,
 * AVY.dbin and AVZ.dbin, each read as a run of big-endian doubles. getTotalMotility sums x, y and
 * z for each stored value. getEE2Data averages the values per one-minute window and adds
 * heart-rate, RMSSD and respiration terms taken from a label that spans that minute. Each result
 * is cached in static fields and reused until clear() resets its flag, even if the open data
 * changes. A missing file or a failed read gives null.
 */
package nl.vu.psy.ams.suite.data;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import nl.vu.psy.ams.suite.data.structures.AmsLabel;

public class TotalMotilityGenerator
{
    /**
     * Cached result of getTotalMotility, one summed value per stored sample; only valid while
     * isEE1Calculated is true.
     */
    private static double[] dataEE1 = null;

    /**
     * Each flag guards its own cache, so the two series are computed and reset independently.
     */
    private static boolean isEE1Calculated = false;
    private static boolean isEE2Calculated = false;
    private static double[] dataEE2;

    public TotalMotilityGenerator()
    {
    }

    /**
     * Only the flags are reset; the arrays stay in place but are rebuilt on the next call to each
     * getter.
     */
    public static void clear()
    {
        isEE1Calculated = false;
        isEE2Calculated = false;
    }

    public static double[] getEE2Data()
    {
        if (isEE2Calculated)
        {
            return dataEE2;
        }
        else
        {
            // The flag is set before the file check, so a missing file or a failed read is cached
            // as null until clear().
            isEE2Calculated = true;
            CurrentOpenData cod = CurrentOpenData.getInstance();
            File xFile = new File(cod.getFilePath(), "AVX.dbin");
            File yFile = new File(cod.getFilePath(), "AVY.dbin");
            File zFile = new File(cod.getFilePath(), "AVZ.dbin");
            if (!(xFile.exists() && yFile.exists() && zFile.exists()))
            {
                dataEE2 = null;
                return dataEE2;
            }
            else
            {
                // Holds the recording length in whole minutes, rounded. At 90.6 minutes this gives
                // 91 slots, but the loop fills only 90 windows, because a window runs only while
                // its right edge is before the end. The last slot therefore stays 0.
                int nVals = (int) Math.round((cod.getEndTimeInUS() - cod.getStartTimeInUS()) / (1000.0 * 1000 * 60));
                dataEE2 = new double[nVals];

                DataInputStream inX = null;
                DataInputStream inY = null;
                DataInputStream inZ = null;

                double leftTime = cod.getStartTimeInUS();
                // Samples are taken as one per second, centred half a second in. curTime is never
                // reset between windows, so each one-minute window reads 60 values from each file:
                // 0.5 to 59.5 s, then 60.5 to 119.5 s, and so on.
                double curTime = leftTime + (500 * 1000); // assume central time... (500ms)
                double rightTime = leftTime + (1000 * 1000 * 60);
                double lastTime = cod.getEndTimeInUS();
                double avX = 0;
                double avY = 0;
                double avZ = 0;
                int nInAv = 0;
                int q = 0;

                try
                {
                    inX = new DataInputStream(new BufferedInputStream(new FileInputStream(xFile)));
                    inY = new DataInputStream(new BufferedInputStream(new FileInputStream(yFile)));
                    inZ = new DataInputStream(new BufferedInputStream(new FileInputStream(zFile)));

                    while (rightTime < lastTime)
                    {
                        while (curTime < rightTime)
                        {
                            avX += inX.readDouble();
                            avY += inY.readDouble();
                            avZ += inZ.readDouble();
                            nInAv++;
                            curTime += 1000 * 1000;
                        }

                        //extract values...
                        AmsLabel lab = new AmsLabel(leftTime, rightTime, false, 0, " ");
                        // A negative average heart rate is clamped to 0, so it adds nothing to the
                        // sum.
                        double hr = lab.getAverage(true);
                        if (hr < 0)
                            hr = 0;

                        double rmssd = lab.getRMSSD();
                        // A negative RMSSD is replaced by 1, so its log term, log(1), adds 0.
                        if (rmssd < 0)
                            rmssd = 1;


                        // A missing respiration rate adds 0.
                        Double rr = lab.getRespirationRate();
                        if (rr == null)
                            rr = 0.0;

                        // This guard keeps a window with no samples from dividing by zero.
                        if (nInAv > 0)
                        {
                            avX /= (double) nInAv;
                            avY /= (double) nInAv;
                            avZ /= (double) nInAv;
                        }
                        else
                        {
                            avX = 0;
                            avY = 0;
                            avZ = 0;
                        }
                        //EE2 = (Sum of averages of x, y and z) + ((average HR)/200) + ((LN(RMSSD))/10) + ((average respiration)/30)
                        double ede = avX + avY + avZ + hr / 200f + Math.log(rmssd) / 10f + rr / 30f;
                        // As a worked example, axis averages summing to 1.2, HR 70, RMSSD e and
                        // respiration 15 give 1.2 + 0.35 + 0.1 + 0.5 = 2.15.
                        dataEE2[q] = ede;
                        q++;
                        // Accumulators restart for the next minute, while curTime carries on from
                        // where this window stopped.
                        avX = 0;
                        avY = 0;
                        avZ = 0;
                        nInAv = 0;
                        leftTime = rightTime;
                        rightTime = leftTime + (1000 * 1000 * 60);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A partly read file gives no data, not zeros for the unread minutes
                    dataEE2 = null;
                }
                finally
                {
                    //close the inputs...
                    try
                    {
                        // Each stream is closed in its own try, so a failure closing one does not
                        // skip the others.
                        if (inX != null)
                            inX.close();
                    }
                    catch (IOException e)
                    {
                    }

                    try
                    {
                        if (inY != null)
                            inY.close();
                    }
                    catch (IOException e)
                    {
                    }

                    try
                    {
                        if (inZ != null)
                            inZ.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                // The returned array may end in zero entries for slots the loop never reached.
                return dataEE2;
            }
        }
    }

    public static double[] getTotalMotility()
    {
        if (isEE1Calculated)
        {
            return dataEE1;
        }
        else
        {

            CurrentOpenData cod = CurrentOpenData.getInstance();
            File xFile = new File(cod.getFilePath(), "AVX.dbin");
            File yFile = new File(cod.getFilePath(), "AVY.dbin");
            File zFile = new File(cod.getFilePath(), "AVZ.dbin");

            if (!(xFile.exists() && yFile.exists() && zFile.exists()))
            {
                dataEE1 = null;
                return dataEE1;
            }
            else
            {
                // The flag is set only once all three files exist. Missing files are therefore
                // rechecked on every call, while a read failure stays cached as null.
                isEE1Calculated = true;
                // The value count comes from the X file alone, at 8 bytes per double: 28,800 bytes
                // gives 3,600 values. If Y or Z is shorter, readDouble throws EOFException and the
                // result is null.
                int nVals = (int) (xFile.length() / 8);
                dataEE1 = new double[nVals];

                DataInputStream inX = null;
                DataInputStream inY = null;
                DataInputStream inZ = null;

                try
                {
                    inX = new DataInputStream(new BufferedInputStream(new FileInputStream(xFile)));
                    inY = new DataInputStream(new BufferedInputStream(new FileInputStream(yFile)));
                    inZ = new DataInputStream(new BufferedInputStream(new FileInputStream(zFile)));

                    for (int i = 0; i < nVals; i++)
                    {
                        // Each entry is the plain sum of the three axes at the same index; no
                        // averaging or windowing is applied.
                        dataEE1[i] = inX.readDouble() + inY.readDouble() + inZ.readDouble();
                    }

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A partly read file gives no data, not zeros for the unread seconds
                    dataEE1 = null;
                }
                finally
                {
                    //close the inputs...
                    try
                    {
                        if (inX != null)
                            inX.close();
                    }
                    catch (IOException e)
                    {
                    }

                    try
                    {
                        if (inY != null)
                            inY.close();
                    }
                    catch (IOException e)
                    {
                    }

                    try
                    {
                        if (inZ != null)
                            inZ.close();
                    }
                    catch (IOException e)
                    {
                    }
                }

                return dataEE1;
            }
        }
    }
}
