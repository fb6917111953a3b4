/*
 * Filters Android's ApplicationExitInfo history down to the record belonging to the current launch
 * attempt and writes it into the native log as one classified line. Matching uses the attempt time
 * and the "pid=" detail line that DiagnosticReport.stage stores in the status file. The prefix
 * chosen by line is the one DiagnosticReport.failure or shouldQueue later looks for. A marker file
 * and an id embedded in the log keep the same record from being appended twice. archive copies a
 * bounded tail of the status file and log into the previous-session file.
 */
package com.elmedex.android;

import android.app.ApplicationExitInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** App-private retained-record policy for Android's process-exit history. */
final class ExitDiagnostics {
    static final int ARCHIVE_BYTES=28_000;
    /**
     * Holds one exit record's values; pss and rss are written out as KiB.
     */
    static final class Record {
        final String process; final int pid; final long timestamp; final int reason,status;
        final long pss,rss; final String description;
        Record(String process,int pid,long timestamp,int reason,int status,long pss,long rss,String description){this.process=process;this.pid=pid;this.timestamp=timestamp;
            this.reason=reason;this.status=status;this.pss=pss;this.rss=rss;this.description=description;}
    }
    /** Android 11 is the first ApplicationExitInfo API level. */
    static boolean supportsHistory(int sdk){return sdk>=Build.VERSION_CODES.R;}
    static long attemptTime(String status){
        try{return Long.parseLong(status.substring(0,status.indexOf(' ')));}catch(RuntimeException e){return 0;}
    }
    /**
     * Matches a line that is exactly "pid=<digits>", as written by GameActivity's stage details;
     * with no match or an overflowing number it returns 0, meaning any pid is accepted.
     */
    static int attemptPid(String status){
        Matcher m=Pattern.compile("(?m)^pid=([0-9]+)$").matcher(status); try{return m.find()?Integer.parseInt(m.group(1)):0;}catch(NumberFormatException e){return 0;}
    }
    /** Select the latest matching record at or after the current launch attempt. */
    static Record select(String process,String status,List<Record> records){
        // No attempt time means nothing can be attributed, so null is returned; among matches the
        // newest timestamp wins.
        long attempt=attemptTime(status); if(attempt<=0)return null; int pid=attemptPid(status);
        Record best=null; for(Record r:records)if(process.equals(r.process)&&r.timestamp>=attempt&&(pid==0||r.pid==pid)&&(best==null||r.timestamp>best.timestamp))best=r; return best;
    }
    private static String reasonName(int reason){
        // Indexed directly by the reason code; codes outside the array are named "other".
        String[] names={"unknown","exit-self","signaled","low-memory","java-crash","native-crash","anr","initialization-failure","permission-change","excessive-resource-usage","user-requested","user-stopped","dependency-died","other","freezer"};
        return reason>=0&&reason<names.length?names[reason]:"other";
    }
    static String line(Record r){
        // Crash, native crash and ANR get "crash:", initialization failure and a nonzero exit-self
        // get "process error:". These are the prefixes DiagnosticReport.failure reports as a
        // cause. Everything else gets "os-exit:", which only shouldQueue's pattern reads.
        String prefix=r.reason==ApplicationExitInfo.REASON_CRASH||r.reason==ApplicationExitInfo.REASON_CRASH_NATIVE
                ||r.reason==ApplicationExitInfo.REASON_ANR?"crash:"
                :r.reason==ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                ||(r.reason==ApplicationExitInfo.REASON_EXIT_SELF&&r.status!=0)?"process error:":"os-exit:";
        // Line breaks are replaced so the record stays a single log line for the line-based scans.
        String description=r.description==null?"":r.description.replace('\n',' ').replace('\r',' ');
        return prefix+" Android process exit reason="+r.reason+" ("+reasonName(r.reason)+") status="+r.status+" pid="+r.pid+" timestamp="+r.timestamp+" pss_kib="+r.pss+" rss_kib="+r.rss+" description="+DiagnosticReport.clip(description,600);
    }
    /** Append the classification line and marker at most once per process identity. */
    static boolean append(File fallbackFiles,File externalFiles,String status,Record r,boolean aliveWithoutReason){
        synchronized(ExitDiagnostics.class){
            if(aliveWithoutReason||externalFiles==null||r==null)return false;
            // Proceeds only if the caller's status still equals the file on disk, so a newer
            // launch's status is never paired with this record.
            if(!status.equals(DiagnosticReport.tail(DiagnosticReport.statusFile(fallbackFiles),DiagnosticReport.STATUS_BYTES)))return false;
            long attempt=attemptTime(status);
            if(attempt<=0||r.timestamp<attempt||(attemptPid(status)!=0&&attemptPid(status)!=r.pid))return false;
            String id=attempt+":"+r.pid+":"+r.timestamp+":"+r.reason+":"+r.status;
            File marker=new File(fallbackFiles,"last-exit-info.txt"), log=new File(externalFiles,"elmedex.log");
            if(log.exists()&&log.lastModified()<attempt-1000)return false;
            // Skips a record already noted either in the marker or in the recent log tail, so a
            // crash after the log write but before the marker write still isn't duplicated.
            if(id.equals(DiagnosticReport.tail(marker,256).trim())||DiagnosticReport.tail(log,DiagnosticReport.LOG_BYTES).contains("exit-info-id="+id))return false;
            try{
                byte[] evidence=("\n"+line(r)+"\nexit-info-id="+id+"\n").getBytes(StandardCharsets.UTF_8);
                // The log is appended before the marker is replaced; true means both writes
                // finished.
                try(FileOutputStream out=new FileOutputStream(log,true)){out.write(evidence);out.getFD().sync();}
                try(FileOutputStream out=new FileOutputStream(marker)){out.write(id.getBytes(StandardCharsets.UTF_8));out.getFD().sync();}
                return true;
            }catch(Exception ignored){return false;}
        }
    }
    static void archive(File fallbackFiles,File externalFiles){
        if(externalFiles==null)return; File log=new File(externalFiles,"elmedex.log"); if(!log.isFile())return;
        String value="Previous session (bounded tail)\n--- Java startup ---\n"+
                DiagnosticReport.tail(DiagnosticReport.statusFile(fallbackFiles),DiagnosticReport.STATUS_BYTES)+"\n--- Native log ---\n"+
                DiagnosticReport.tail(log,DiagnosticReport.LOG_BYTES);
        byte[] bytes=value.getBytes(StandardCharsets.UTF_8);
        try(FileOutputStream out=new FileOutputStream(new File(externalFiles,"elmedex.previous.log"))){
            // Keeps only the last 28000 bytes, dropping the oldest text from the front when the
            // combined tail is larger.
            out.write(bytes,Math.max(0,bytes.length-ARCHIVE_BYTES),Math.min(bytes.length,ARCHIVE_BYTES));
            out.getFD().sync();
        }catch(Exception ignored){}
    }
}
