/*
 * Samples JVM and native heap figures with a time, location and message, and buffers only samples
 * that differ noticeably from the last kept one. Timer ticks dump the buffer when it holds 75
 * samples or spans an hour, while Cleanup forces a dump. A dump sends the newest sample as the
 * packet header and the earlier ones as numbered trace rows through PacketManager under code
 * "heap", then empties the buffer. dump is synchronized so timer ticks and explicit calls cannot
 * interleave.
 */
package com.galnolor.mobile;

import android.content.Context;
import android.location.Location;
import android.os.Debug;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;
import java.util.Vector;

public class MyHeap extends TimerTask {
  private final int pid;
  private final String procname;
  private final MyLocation myLoc;
  private final PacketManager pack;

  private static final String CODE = "heap";
  /**
   * Divisor used only to show sizes in the log.
   */
  private static final double MB = 1024.d*1024.d;
  /**
   * Two sizes closer than 5 MiB count as equal; for example, 10 MiB and 13 MiB match.
   */
  private static final long EQUAL_LIMIT = 5L*1024L*1024L;
  /**
   * One hour in milliseconds, the span that triggers a dump.
   */
  private static final int DUMP_TIMEOUT = 60*60*1000;
  /**
   * Sample count that triggers a dump.
   */
  private static final int DUMP_VSIZE = 75;

  private final HeapInfo.List data = new HeapInfo.List();

  private MyHeap(Context context, Properties props, MyLocation myLoc, int pid, String procname){
    super();
    this.pid = pid;
    this.procname = procname;
    this.myLoc = myLoc;
    this.pack = PacketManager.getInstance(context, props, CODE, "/profile/acts");
  }


  private void saveHeapInfo(Date date, String msg) {
    // Goes through List.add(Data), so a sample equal to the last kept one is dropped.
    data.add( new HeapInfo.Data(Runtime.getRuntime(), date, myLoc.get(), msg) );
  }

  private void dumpHeapInfo(Date date, HeapInfo.List data) {
    PacketParams params = new PacketParams();
    ArrayList<PacketParams> trc = new ArrayList<>();

    // The newest sample fills the header fields, so the trace below leaves it out.
    HeapInfo.Data last = data.lastElement();

    params.put("fix_dt", Global.fmtDateTime(last.date), false);
    params.put("satellite_dt", Global.fmtSatelliteDate(last.location), false);
    params.put("latitude", Global.fmtLatitude(last.location), false );
    params.put("longitude", Global.fmtLongitude(last.location), false );
    params.put("pid", pid);
    params.put("image_name", procname, true);
    params.put("vm_max", last.vm_max);
    params.put("vm_allocated", last.vm_allocated);
    params.put("vm_free", last.vm_free);
    params.put("native_heapsize", last.native_heapsize);
    params.put("native_allocated", last.native_allocated);
    params.put("native_free", last.native_free);
    params.put("msg", last.msg, true);

    // Stops one short of the last element; for example, 3 samples give trace rows 0 and 1.
    for(int it=0, s = data.size()-1; it<s; it++ ) {
      HeapInfo.Data hda = data.get(it);
      if( hda == null ) break;
      else{
        PacketParams tmp = new PacketParams();
        tmp.put("trace_no", it);
        tmp.put("fix_dt", Global.fmtDateTime(hda.date), false);
        tmp.put("satellite_dt", Global.fmtSatelliteDate(hda.location), false);
        tmp.put("latitude", Global.fmtLatitude(hda.location), false );
        tmp.put("longitude", Global.fmtLongitude(hda.location), false );
        tmp.put("vm_max", hda.vm_max);
        tmp.put("vm_allocated", hda.vm_allocated);
        tmp.put("vm_free", hda.vm_free);
        tmp.put("native_heapsize", hda.native_heapsize);
        tmp.put("native_allocated", hda.native_allocated);
        tmp.put("native_free", hda.native_free);
        tmp.put("msg", hda.msg, true);
        trc.add( tmp );
      }
    }

    pack.compile(date, params, trc);
  }

  public synchronized void dump(Date date, String msg, boolean force){
    saveHeapInfo(date,msg);

    // The sample is added before the check. Since clear keeps the last kept values, a sample equal
    // to them right after a dump is dropped and the buffer stays empty; the isEmpty guard stops
    // dumpHeapInfo from calling lastElement on an empty Vector.
    if( !data.isEmpty() && ( force || data.neededDump() ) ){
      dumpHeapInfo(date, data);
      data.clear();
    }
  }

  public void Cleanup(){
    dump(new Date(), null, true);
  }


  @Override
  public void run() {
    // A tick adds a sample and dumps only when neededDump says so.
    dump(new Date(), null, false);
  }

// --------------------------------------------------- Static methods.


    public static MyHeap get(Context context, Properties props, MyLocation myLoc, int pid, String procname){
        return new MyHeap(context, props, myLoc, pid, procname);
    }


    private static class HeapInfo {

      public static class Data {
        public final Date date;
        public final Location location;
        final String msg;
        public final long vm_max;
        public final long vm_allocated ;
        public final long vm_free;
        public final long native_heapsize;
        public final long native_allocated;
        public final long native_free;

        private boolean equal(long v1, long v2){
          return Math.abs(v1 - v2) < EQUAL_LIMIT;
        }

        private boolean equal(String v1, String v2){
          // Both null counts as equal; other pairs are decided by Global.compareID.
          return (v1 == null && v2 == null) || Global.compareID(v1,v2);
        }

        public Data(Runtime r, Date date, Location loc, String msg){
          this.date = date;
          this.location = loc;
          this.msg = msg;
          vm_max = r.maxMemory();
          vm_allocated  = r.totalMemory();
          vm_free = r.freeMemory();
          native_heapsize = Debug.getNativeHeapSize();
          native_allocated = Debug.getNativeHeapAllocatedSize();
          native_free = Debug.getNativeHeapFreeSize();
        }

        /**
         * vm_max, date and location are not compared, so a sample that differs only in those is
         * dropped.
         */
        public boolean equal(Data other){
          return equal(msg, other.msg)
                  && equal(vm_allocated, other.vm_allocated)
                  && equal(vm_free, other.vm_free)
                  && equal(native_heapsize, other.native_heapsize)
                  && equal(native_allocated, other.native_allocated)
                  && equal(native_free, other.native_free)
          ;
        }
      }

      public static class List extends Vector<Data> {
        private Data currentValues = null;

        /**
         * Needs at least two samples; for example, two samples 61 minutes apart trigger a dump,
         * and 75 samples do so regardless of span.
         */
        public boolean neededDump() {
          switch( size() ){
            case 0: case 1: return false;
            default: return ( size() >= DUMP_VSIZE || Math.abs(super.lastElement().date.getTime() - super.firstElement().date.getTime()) >= DUMP_TIMEOUT ) ? true : false;
          }
        }

        public boolean add(Data element, boolean log) {
          if( log ) Log.d("GALNOLOR", String.format(
              "Heap (VM): max=%1$.2fMB, allocated=%2$.2fMB, free=%3$.2fMB; "+
              "(native): size=%4$.2fMB, allocated=%5$.2fMB, free=%6$.2fMB. "+
              "Vector size: %7$d. %8$s"
              , ( (double)element.vm_max / MB )
              , ( (double)element.vm_allocated / MB )
              , ( (double)element.vm_free / MB )
              , ( (double)element.native_heapsize / MB )
              , ( (double)element.native_allocated / MB )
              , ( (double)element.native_free / MB )
              , size()
              , ( element.msg == null ? "" : element.msg )
          ));
          // The logged sample becomes the reference for later equality checks.
          currentValues = element;
          return super.add(element);
        }

        @Override
        public boolean add(Data element) {
          // skip values that barely differ from the last stored one
          if( currentValues==null || !element.equal(currentValues) ) return add(element, true);
          else{
            return false;
          }
        }
 
        @Override
        public void clear() {
          // Empties the buffer but keeps currentValues, so comparisons carry on across dumps.
          super.clear();
        }
      }

    }
}
