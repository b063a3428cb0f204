/*
 * Tracks a stay at a Location as a nested enter and exit count. enter and exit come in pairs: the
 * first enter starts a stay, and the exit that brings the count back to zero ends it and adds its
 * length to the total dwell. The arrival, elapsed and dwell getters read this state under the
 * object's lock.
 */
package com.briveto;

public class Visit {
  private Visit     parent;
  private Location  location;
  /**
   * Number of enter calls not yet matched by an exit; the visit counts as inside while this is
   * above zero.
   */
  private int       enterCount      = 0;
  /**
   * Start of the current run of stays; it is kept when a re-entry comes within four hours of the
   * last exit.
   */
  private long      firstEnterTime  = 0;
  private long      enterTime       = 0;
  private long      exitTime        = 0;
  private long      totalDwell      = 0;
  
  //-----------------------------------------------------------------------------

  public Visit(Location location, Visit parent) {
    this.location = location;
    this.parent   = parent;
  }

  //-----------------------------------------------------------------------------
  
  protected int enter() {
    synchronized(this) {
      // Only the change from 0 to 1 starts a stay; nested enters only raise the count.
      if(enterCount++ == 0) {
        enterTime = System.currentTimeMillis();

        // Only set the firstEnterTime if we have not started tracking this location yet,
        // or if more than 4 hours have passed since the last visit.

        if((firstEnterTime == 0) || (enterTime - exitTime) > Util.HOURS(4)) {
          firstEnterTime = enterTime;
        }
        exitTime = 0;
      }    
      return enterCount;
    }
  }

  //-----------------------------------------------------------------------------

  protected int exit() {
    synchronized(this) {
      // Example: enter at 0 min and exit at 10 min adds 10 min of dwell; a re-entry at 60 min
      // keeps firstEnterTime because the gap is under 4 h.
      if(--enterCount == 0) {
        exitTime = System.currentTimeMillis();      
        totalDwell += exitTime - enterTime;
      }
      return enterCount;
    }
  }

  //-----------------------------------------------------------------------------

  public Visit getParent() { return parent; }
  
  public Location getLocation() { return location; }

  void setLocation(Location location) { this.location = location; }
  
  public long getIntervalSinceDeparture()
  {
    long interval = 0;
    synchronized(this) {
      if(exitTime != 0) {
        interval = System.currentTimeMillis() - exitTime;
      }
    }
    return interval;
  }
  
  //-----------------------------------------------------------------------------

  public long getDepartureTime() { return exitTime; }
  
  public long getArrivalTime() { return enterTime; }
  
  public long getElapsedTime() {
    synchronized(this) {
      // Measured from firstEnterTime, so gaps between re-entries count toward elapsed time but not
      // toward dwell.
      return (exitTime != 0 ? exitTime : System.currentTimeMillis()) - firstEnterTime;
    }
  }

  //-----------------------------------------------------------------------------
  
  public long getDwellTime() {
    synchronized(this) {
      // While inside, the open stay is added as it runs.
      return exitTime != 0
           ? totalDwell
           : totalDwell + (System.currentTimeMillis() - enterTime);
    }
  }
  
  //-----------------------------------------------------------------------------  
  
  public boolean isFirstEnter() { return enterTime != 0 && firstEnterTime == enterTime; }
  
  //----------------------------------------------------------------------------- 
  
  @Override
  public String toString() {
    synchronized(this) {
      return String.format("Visit: entered=%d, enter-time=%d, exit-time=%d, dwell=%.2fs, elapsed=%.2fs [%s]",
          enterCount, enterTime, exitTime, getDwellTime() / 1000.0, getElapsedTime() / 1000.0, location.toString().replaceAll("\n", ", "));
    }
    
  }
}
