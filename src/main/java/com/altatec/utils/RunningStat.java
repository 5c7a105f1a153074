/*
 * Tracks count, mean and sample variance of pushed floats in one pass using Welford's update.
 * LogStats reports count, mean, variance and standard deviation through the given logger.
 */
package com.altatec.utils;

import com.altatec.utils.logging.ILogger;

public class RunningStat {
    private static final String TAG = RunningStat.class.getSimpleName();
    
    private int m_n;
    private float m_oldM, m_newM, m_oldS, m_newS;
    
    public RunningStat() {
        m_n = 0;
        m_oldM = m_newM = m_oldS = m_newS = 0.0f;
    }

    /**
     * Only the count is reset. The next Push sees n == 1 and reinitialises the mean and the sum of
     * squares.
     */
    public void Clear() {
        m_n = 0;
    }
    
    public void Push(float x) {
        ++m_n;
        
        if (m_n == 1) {
            m_oldM = m_newM = x;
            m_oldS = 0.0f;
        }
        else {
            m_newM = m_oldM + (x - m_oldM)/m_n;
            // Uses both the old and the new mean. Example: pushing 2 then 4 gives newM = 2 + 2/2 =
            // 3 and newS = 0 + 2·1 = 2.
            m_newS = m_oldS + (x - m_oldM)*(x - m_newM);
            
            m_oldM = m_newM;
            m_oldS = m_newS;
        }
    }

    public int NumDataValues() {
        return m_n;
    }

    public float Mean() {
        return ((m_n > 0) ? m_newM : 0.0f);
    }

    public float Variance() {
        // Divides by n − 1, the sample variance; in the example above that is 2 / 1 = 2.
        return ((m_n > 1) ? m_newS/(m_n - 1) : 0.0f);
    }

    float StandardDeviation() {
        return (float)Math.sqrt(Variance());
    }

    public void LogStats(String eventName, ILogger log) {
        float fData = NumDataValues(); 	    
        log.event(TAG, eventName + ".f_numDataValues " + fData);

        fData = Mean();
        log.event(TAG, eventName + ".i_mean " + fData);
        
        fData = Variance();
        log.event(TAG, eventName + ".f_variance " + fData);
        
        fData = StandardDeviation();
        log.event(TAG, eventName + ".f_standardDeviation " + fData);
    }
}
