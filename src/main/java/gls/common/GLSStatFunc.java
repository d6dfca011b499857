package gls.common;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * This singleton class is used for statistic data collection .
 * 
 * NOT final: this class could be extended for other statistics
 * 
 * @version $Revision: 1393 $
 */
public class GLSStatFunc {

    final String GLSStatFunc_ID = "$Id: GLSStatFunc.java 1393 2010-09-22 07:25:52Z devuser2 $";

    /**
     * volatile is needed for the double-checked locking in getInstance.
     */
    private static volatile GLSStatFunc instGLSStatFunc = null;
    private boolean bIsActive = false;

    private TreeMap<String, GLSStatFuncForList> mapStatFuncs = null;

    private GLSStatFunc() {

        mapStatFuncs = new TreeMap<String, GLSStatFuncForList>();
    }

    /**
     * Return existing instance of GLSStatFunc/
     * 
     * @return instance of GLSStatFunc
     */
    public static GLSStatFunc getInstance() {
        if (instGLSStatFunc == null) {
            synchronized (GLSStatFunc.class) {
                if (instGLSStatFunc == null) {
                    instGLSStatFunc = new GLSStatFunc();
                }
            }
        }
        return instGLSStatFunc;
    }

    /**
     * Sets statistics.
     * 
     * @param strFunc function name
     * @param dtStart start time
     * @param dtEnd end time
     */
    public void setStatistics(String strFunc, Date dtStart, Date dtEnd) {
        // Duration in milliseconds, e.g. start 1000 and end 1250 give 250.
        setStatistics(strFunc, dtEnd.getTime() - dtStart.getTime());
    }

    /**
     * Statistics.
     * @param strFunc Function name
     * @param lDuration Duration time
     */
    private synchronized void setStatistics(String strFunc, long lDuration) {

        boolean bIsNew = false;

        GLSStatFuncForList clsKaboStatFunc = mapStatFuncs.get(strFunc);

        if (clsKaboStatFunc == null) {
            // The constructor only seeds min and max. The count of 1 and the sum come from
            // setStatistics below.
            clsKaboStatFunc = new GLSStatFuncForList(strFunc, lDuration);
            bIsNew = true;
        }

        clsKaboStatFunc.setStatistics(lDuration);

        if (bIsNew) {
            mapStatFuncs.put(strFunc, clsKaboStatFunc);
        }
    }

    /**
     * Returns TreeMap with statistics.
     * 
     * @return statTreeMap
     */
    public TreeMap getStatisticMap() {
        // Returns the live map, not a copy.
        return mapStatFuncs;
    }

    /**
     * Returns flag activity of statistics.
     * 
     * @return true active
     */
    public boolean getStatActive() {
        return bIsActive;
    }
    
    /**
     * Activates or deactivates statistics.
     * @param bActive activate if true
     */
    public void setStatActive(boolean bActive) {
        // Switching from active to inactive resets all counters. The function entries stay in the
        // map.
        boolean bIsActiveOld = bIsActive;

        bIsActive = bActive;
        
        if(bIsActiveOld && !bActive) {
            clearStat();
        }
        
    }

    /**
     * Clears statistics.
     */
    public synchronized void clearStat() {
        
        // Only counters are reset; names remain listed with zero values.
        for(Map.Entry<String,GLSStatFuncForList> mpSet : mapStatFuncs.entrySet()) {
            
            GLSStatFuncForList clsFunc = mpSet.getValue();
            clsFunc.clearStat();
        }
    }

    /**
     * This internal class is a content of the TreeMap.
     * NOT final: this class could be extended for other statistics
     */
    public class GLSStatFuncForList {

        private String strFunctionName = "";
        private long lCount = 0;
        private long lMinDuration = 0;
        private long lMaxDuration = 0;
        private long lAverage = 0;
        private long lAvgTime = 0;
        
        /**
         * Constructor.
         * @param  strFunc statistics name
         * @param lDuration duration time
         */
        public GLSStatFuncForList(String strFunc, long lDuration) {
            strFunctionName = strFunc;
            lMinDuration = lDuration;
            lMaxDuration = lDuration;
        }

        /**
         * Adds a duration to the statistics.
         * @param lDuration duration
         */
        public void setStatistics(long lDuration) {

            // Running sum of durations. The average is integer division of this sum by the count,
            // e.g. 100, 150, 200 give 450/3 = 150, and 100, 101 give 100.
            lAvgTime += lDuration;

            lCount += 1;

            // The count check restores a real minimum after clearStat has set it to 0.
            if(lMinDuration > lDuration || lCount == 1) {
                lMinDuration = lDuration;
            }

            // After clearStat the maximum starts at 0, so the first non-negative duration sets it.
            if(lMaxDuration < lDuration) {
                lMaxDuration = lDuration;
            }

            lAverage = lAvgTime/lCount;

        }

        /**
         * Returns function name.
         * @return strFunctionName name
         */
        public String getFunctionName() {
            return strFunctionName;
        }

        /**
         * Returns count.
         * @return lCount call count
         */
        public long getCount() {
            return lCount;
        }

        /**
         * Returns minimum.
         * @return lMinDuration in milliseconds
         */
        public long getMinDuration() {
            return lMinDuration;
        }

        /**
         * Returns maximum.
         * @return lMaxDuration in milliseconds
         */
        public long getMaxDuration() {
            return lMaxDuration;
        }

        /**
         * Returns average.
         * @return average in milliseconds
         */
        public long getAvgDuration() {
            return lAverage;
        }
        
        /**
         * Clear counter.
         */
        public void clearStat() {
            lCount = 0;
            lAverage = 0;
            lAvgTime = 0;
            lMinDuration = 0;
            lMaxDuration = 0;
        }
    }
}
