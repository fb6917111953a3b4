/*
 * Keeps a small status file that records the current launch attempt's time, latest stage and
 * detail, and turns that file plus the tails of the native logs into a size-bounded text report.
 * Every stage write after "launch_requested" reuses the attempt timestamp already in the file, so
 * all stages of one launch share it. failure and shouldQueue compare that timestamp with the
 * native log's modification time to ignore logs from earlier launches. They then scan the log for
 * cause lines or for the last "os-exit:" line to decide whether the attempt ended badly.
 */
package com.elmedex.android;

import android.app.ApplicationExitInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DiagnosticReport {
    static final int LOG_BYTES=24_000;
    static final int MAX_CHARS=30_000;
    static final int STATUS_BYTES=2048;

    static File statusFile(File files){return new File(files,"startup-status.txt");}
    /**
     * Results never exceed max-1 characters: max-14 kept characters plus the 13-character marker,
     * so a 1500-character value clipped to 1000 becomes 999; null yields an empty string.
     */
    static String clip(String value,int max){
        if(value==null)return "";
        return value.length()<=max?value:value.substring(0,max-14)+"\n[truncated]\n";
    }
    /**
     * Reads only the last max bytes, so the text may start mid-line or mid-character; a missing
     * file or any read error yields "Unavailable\n" rather than throwing.
     */
    static String tail(File file,int max){
        if(file==null)return "Unavailable\n";
        try(RandomAccessFile input=new RandomAccessFile(file,"r")){
            int count=(int)Math.min(input.length(),max);
            byte[] bytes=new byte[count];
            input.seek(input.length()-count);
            input.readFully(bytes);
            return new String(bytes,StandardCharsets.UTF_8);
        }catch(Exception cause){
            return "Unavailable\n";
        }
    }
    /**
     * Overwrites the whole status file, so only the latest stage survives, on a line shaped
     * "<attempt millis> <stage>" followed by the clipped detail; sync forces it to disk before a
     * possible crash, and every error is swallowed.
     */
    static void stage(File files,String stage,String detail){
        long attempt=System.currentTimeMillis();
        try{
            // Any stage other than "launch_requested" inherits the earlier attempt time, which
            // keeps later log-age checks tied to the launch start; a missing or unparsable file
            // falls back to now.
            if(!"launch_requested".equals(stage)){
                String previous=tail(statusFile(files),STATUS_BYTES);
                long prior=attemptTime(previous);
                if(prior>0)attempt=prior;
            }
            try(FileOutputStream out=new FileOutputStream(statusFile(files))){
                String value=attempt+" "+stage+"\n"+clip(detail,1000);
                out.write(value.getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
        }catch(Exception ignored){}
    }
    /**
     * Takes the digits before the first space; a string without a space or with a non-numeric
     * prefix yields 0, which callers treat as "no attempt known".
     */
    private static long attemptTime(String status){
        try{return Long.parseLong(status.substring(0,status.indexOf(' ')));}
        catch(RuntimeException cause){return 0;}
    }
    /**
     * A "startup_error" stage returns its stored detail directly, without looking at the log.
     */
    static String failure(String nativeLog,String status,long logModified){
        String first=status.split("\n",2)[0];
        if(first.endsWith(" startup_error"))return clip(status.substring(Math.min(status.length(),first.length()+1)).trim(),STATUS_BYTES);
        // Only causes that can be attributed to the current launch attempt are reported.
        if(!hasProcessStage(first))return "";
        long attempt=attemptTime(status);
        // The one-second slack tolerates coarse file timestamps: with attempt 50000, a log
        // modified at 49500 still counts, one at 48999 is ignored.
        if(attempt>0&&logModified<attempt-1000)return "";
        String cause="";String[] lines=nativeLog.split("\n");
        // The last matching line wins, so a later "host64: exit code 0" clears an earlier crash
        // line and leaves no cause.
        for(String original:lines){
            String line=original.trim();
            if(line.startsWith("crash:")||line.startsWith("startup failure:")||line.startsWith("process error:")){
                cause=line;
            }else if(line.startsWith("host64: exit code ")){
                try{
                    int exit=Integer.parseInt(line.substring("host64: exit code ".length()).trim());
                    cause=exit==0?"":line;
                }catch(NumberFormatException ignored){}
            }
        }
        return clip(cause,STATUS_BYTES);
    }
    private static boolean hasProcessStage(String first){
        return first.endsWith(" native_enter")||first.endsWith(" native_return")||
                first.endsWith(" loading_libraries")||first.endsWith(" libraries_loaded");
    }
    /**
     * Queues on any attributable failure; otherwise it applies the same stage and log-age gates
     * before judging the Android exit record.
     */
    static boolean shouldQueue(String nativeLog,String status,long logModified){
        if(!failure(nativeLog,status,logModified).isEmpty())return true;
        String first=status.split("\n",2)[0];
        if(!hasProcessStage(first))return false;
        long attempt=attemptTime(status);
        if(attempt>0&&logModified<attempt-1000)return false;
        boolean abnormal=false;
        // Only the last os-exit line decides. User-requested, user-stopped and exit-self with
        // status 0 count as normal. The trailing space after status matches the " pid=" that
        // follows it in ExitDiagnostics.line.
        Matcher exits=Pattern.compile("(?m)^os-exit: Android process exit reason=([0-9]+) .*? status=(-?[0-9]+) ").matcher(nativeLog);
        while(exits.find()){
            try{
                int reason=Integer.parseInt(exits.group(1));
                int code=Integer.parseInt(exits.group(2));
                abnormal=reason!=ApplicationExitInfo.REASON_USER_REQUESTED
                        &&reason!=ApplicationExitInfo.REASON_USER_STOPPED
                        &&!(reason==ApplicationExitInfo.REASON_EXIT_SELF&&code==0);
            }catch(NumberFormatException ignored){}
        }
        return abnormal;
    }
    /**
     * Gives the whole 24000-byte log budget to the current log, while create splits the same total
     * into 17000 current and 7000 previous bytes; info is capped at 2000 characters and the report
     * at 30000.
     */
    static String createCurrent(String info,File files,File externalFiles){
        String nativeTail=tail(externalFiles==null?null:new File(externalFiles,"elmedex.log"),LOG_BYTES);
        return clip("ElmeDex report\n"+clip(info,STATUS_BYTES-48)+
                "\n--- Java startup ---\n"+tail(statusFile(files),STATUS_BYTES)+
                "\n--- Native log (tail) ---\n"+nativeTail,MAX_CHARS);
    }
    static String create(String info,File files,File externalFiles){
        String nativeTail=tail(externalFiles==null?null:new File(externalFiles,"elmedex.log"),17000);
        String previous=tail(externalFiles==null?null:new File(externalFiles,"elmedex.previous.log"),7000);
        return clip("ElmeDex report\n"+clip(info,STATUS_BYTES-48)+
                "\n--- Java startup ---\n"+tail(statusFile(files),STATUS_BYTES)+
                "\n--- Native log (tail) ---\n"+nativeTail+
                "\n--- Previous session (tail) ---\n"+previous,MAX_CHARS);
    }
}
