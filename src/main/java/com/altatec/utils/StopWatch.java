package com.altatec.utils;

import com.altatec.utils.logging.ILogger;

public class StopWatch
{
  private static final String TAG = StopWatch.class.getSimpleName();
  
  private double averageLimit_= 0; ///< If above 0.5, only ticks longer than this limit will contribute to "above average" stats
  private double average_;         ///< Running average of all tick lengths
  private double accumulator_;     ///< Accumulates TickLengths
  private int count_;              ///< The number of ticks used in the above average calculation

  // Ticks out of line from the average can contribute to the above average bin
  private double aboveAverageAverage_;     ///< Running average of anything contributed to above average set
  private int aboveAverageCount_;          ///< The number of anything contributed to the above average set
  private double aboveAverageAccumulator_; ///< accumulates numbers above average

  private double max_;

  // The ticks
  long startTime;
  RunningStat tickLength_ = new RunningStat();
  
  // If we don't care about the above average test
  public StopWatch()
  {
  }

  /**
   * A limit above 0.5 ms is a fixed threshold; otherwise a tick counts when it exceeds twice the
   * running average.
   */
  public StopWatch(double inAverageLimit)
  {
    averageLimit_ = inAverageLimit;
  }

  public void Start()
  {
    // Wall-clock time, so a system clock change between Start and Stop can make the difference
    // negative.
    startTime = System.currentTimeMillis();
  }

  public long Stop()
  {
    long diffMs = System.currentTimeMillis() - startTime;

    ++count_;
    accumulator_ += diffMs;

    tickLength_.Push(diffMs);

    // The first 60 ticks only feed the totals; above-average tracking starts at tick 61, once the
    // average has settled.
    if (count_ > 60)
    {
      // average_ is only updated after 60 ticks, so LogStats reports 0 for it until then.
      average_ = accumulator_ / count_;
      // Count a tick as above average if it exceeds the limit, or twice the average when no limit is set
      if ( (averageLimit_ > 0.5 && diffMs > averageLimit_) || 
           (averageLimit_ < 0.5 && diffMs > (average_ * 2.0)) )
      {
        aboveAverageAccumulator_ += diffMs;
        aboveAverageCount_++;

        aboveAverageAverage_ = aboveAverageAccumulator_ / aboveAverageCount_;

        // throw away the reading at startup for max 
        if (diffMs > max_)
          max_ = diffMs;
      }
    }

    return diffMs;
  }

  public void LogStats(String variableName, ILogger log)
  {
      log.event(TAG, variableName + ".f_average " + average_); // here average_ is a running average of all tick lengths
      log.event(TAG, variableName + ".i_tickCount " + count_);
      // With no ticks recorded this divides 0.0 by 0.0 and logs NaN.
      log.event(TAG, variableName + ".f_aboveAveragePercent " + (double)aboveAverageCount_ / count_);
      log.event(TAG, variableName + ".f_aboveAverageAverage " + aboveAverageAverage_);
      log.event(TAG, variableName + ".i_aboveAverageCount " + aboveAverageCount_);
      log.event(TAG, variableName + ".f_aboveAverageMax " + max_);
      
      tickLength_.LogStats(variableName, log);
  }
}
