/*
 * Frees memory by asking ActivityManager to kill background processes, and reports memory figures
 * from /proc/meminfo and ActivityManager. cleanMemory samples available memory, picks a kill
 * strategy by API level, samples again and returns the difference together with a kill count in a
 * CleanResult. On Lollipop and later, the candidate list comes from shell ps output parsed into
 * ProcessInfo records. Earlier versions use getRunningAppProcesses. getMemInfo combines the total
 * from /proc/meminfo with ActivityManager's available memory into a MemInfo.
 */
package com.lanvafen.v8launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lanvafen.v8launcher.activity.LaucherApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskUtil {
    static String logTag = "TaskUtil";
    /**
     * freedMemory is available memory after minus before, in MB, so it is negative if memory drops
     * during the kills. Example: 500 MiB before and 620 MiB after gives (650117120 - 524288000) /
     * 1024 / 1024 = 120.
     */
    public static CleanResult cleanMemory(Context context){
        CleanResult cleanResult = new CleanResult();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager
                .getRunningAppProcesses();
        procList.size();

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);


        int killedCount = 0;
        // From API 21 the process list comes from parsing ps output rather than from
        // getRunningAppProcesses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            killedCount = killProcessesModern(context);
        }else{
            killedCount = killProcessesLegacy(context);
        }


        ActivityManager.MemoryInfo infoAfter = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(infoAfter);
        cleanResult.freedMemory = (infoAfter.availMem - info.availMem)/1024/1024;
        cleanResult.killedCount = killedCount;
        return cleanResult;
    }

    /**
     * Returns total and available memory in kB and the used share as a truncated whole percentage,
     * or null when /proc/meminfo cannot be read. The total is every digit left in the first line
     * from its MemTotal: label onward. Example: a total of 2000000 kB and 500000 kB available give
     * 1500000 * 100 / 2000000 = 75.
     */
    public static MemInfo getMemInfo()
    {
        MemInfo memInfo = new MemInfo();
        LaucherApplication app = LaucherApplication.getInstance();

        FileReader fileReader;
        try {
            fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);
            String line = bufferedReader.readLine();//meminfo
            int i = line.indexOf("MemTotal:");
            String memTotal = line.substring(i);
            bufferedReader.close();
            memInfo.totalMemory = Integer.parseInt(memTotal.replaceAll("\\D+", ""));
            // availMem is in bytes, so dividing by 1024 puts it in the same kB unit as the total.
            memInfo.availableMemory = (getAvailMem(app)/1024);
            memInfo.usedPercent = (int)((float)((memInfo.totalMemory - memInfo.availableMemory)*100L)/memInfo.totalMemory);
            return memInfo;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static long getAvailMem(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Requests a kill for every listed process except this app's own and any whose name starts
     * with "system". killedCount counts requests made, not confirmed exits.
     */
    private static int killProcessesLegacy(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager
                .getRunningAppProcesses();

        int killedCount = 0;
        for (Iterator<ActivityManager.RunningAppProcessInfo> procIter = procList.iterator(); procIter
                .hasNext();) {
            ActivityManager.RunningAppProcessInfo proc = procIter
                    .next();
            boolean isNotLive = false;

            if (proc.processName.equals(context.getPackageName())
                    || proc.processName.startsWith("system")) {
                isNotLive = true;
            }

            if (!isNotLive) {
                activityManager.killBackgroundProcesses(proc.processName);
                killedCount++;
            }

        }

        return killedCount;
    }

    /**
     * Works on the filtered ps list from listProcesses. This app's own process is skipped, and
     * only names beginning with "com." are passed to killBackgroundProcesses.
     */
    private static int killProcessesModern(Context context) {
        List<ProcessInfo> procList = listProcesses(context);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        int killedCount = 0;
        for(int i=0;i<procList.size();i++){
            ProcessInfo procInfo = procList.get(i);
            boolean isNotLive = false;

            if (procInfo.processName.equals(context.getPackageName())) {
                isNotLive = true;
            }

            if (!isNotLive) {
                if(procInfo.processName.startsWith("com.")){
                    activityManager.killBackgroundProcesses(procInfo.processName);
                }
                killedCount++;
            }
        }
        return killedCount;
    }

    /**
     * Runs toolbox ps through ShellUtil.ShellExecutor and keeps only entries with a user of the
     * form u<digits>_a<digits>, whose parent is not this process, and that are not the toolbox
     * command itself. A line that fails to parse, such as a header with non-numeric columns, is
     * logged and skipped.
     */
    private static List<ProcessInfo> listProcesses(Context context){
        List<ProcessInfo> processInfoList = new ArrayList<ProcessInfo>();
        ShellUtil.ShellExecutor cmder = new ShellUtil.ShellExecutor();
        List<String> processes = cmder.execute("toolbox ps -p -P -x -c");
        int myPid = android.os.Process.myPid();

        for(String line : processes) {
            try {
                TaskUtil.ProcessInfo process = new TaskUtil.ProcessInfo(line);
                if (process.user.matches("u\\d+_a\\d+")
                        && process.ppid != myPid
                        && !process.processName.equals("toolbox")) {
                    processInfoList.add(process);
                }
            }catch(Exception e){
                Log.d(logTag, "Failed parsing line " + line);
            }
        }
        return processInfoList;
    }
    /**
     * Holds one ps output row. The Parcel constructor and writeToParcel must read and write the
     * fields in the same order, or unparceled values land in the wrong fields.
     */
    private static class ProcessInfo implements Parcelable {

        public final String user;
        public final int uid;

        public final int pid;
        public final int ppid;

        public final long vsize;
        public final long rss;

        public final int priority;
        public final int nice;

        public final int threads;
        public final int flags;
        public final int state;

        public final String wchan;
        public final String addr;

        public final String stat;
        public final String tty;

        public final String processName;

        public final long userTime;
        public final long systemTime;

        private ProcessInfo(Parcel in) {
            user = in.readString();
            uid = in.readInt();
            pid = in.readInt();
            ppid = in.readInt();

            vsize = in.readLong();
            rss = in.readLong();

            priority = in.readInt();
            nice = in.readInt();

            threads = in.readInt();
            flags = in.readInt();
            state = in.readInt();

            wchan = in.readString();
            addr = in.readString();

            stat = in.readString();
            tty = in.readString();

            processName = in.readString();

            userTime = in.readLong();
            systemTime = in.readLong();
        }

        /**
         * Splits on runs of whitespace. A 16-token row is treated as having an empty wchan column,
         * so every later column sits one index lower than in the 17-token layout.
         */
        private ProcessInfo(String psLine) {
            String[] split = psLine.split("\\s+");

            user = split[0];
            uid = android.os.Process.getUidForName(user);

            pid = Integer.parseInt(split[1]);
            ppid = Integer.parseInt(split[2]);

            vsize = Integer.parseInt(split[3]) * 1024L; // These are reported in KiB
            rss = Integer.parseInt(split[4]) * 1024L;

            priority = Integer.parseInt(split[5]);
            nice = Integer.parseInt(split[6]);

            threads = Integer.parseInt(split[7]);
            flags = Integer.parseInt(split[8]);
            state = Integer.parseInt(split[9]);

            if (split.length == 16) {
                wchan = "";
                addr = split[10];
                stat = split[11];
                tty = split[12];
                processName = split[13];

                // Takes the text after the first colon, drops the trailing comma (or the closing
                // parenthesis for systemTime) and multiplies by 1000. For example, the token u:12,
                // yields 12000.
                userTime = Integer.parseInt(split[14].split(":")[1].replace(",", "")) * 1000;
                systemTime = Integer.parseInt(split[15].split(":")[1].replace(")", "")) * 1000;

            } else {
                wchan = split[10];
                addr = split[11];

                stat = split[12];
                tty = split[13];
                processName = split[14];

                userTime = Integer.parseInt(split[15].split(":")[1].replace(",", "")) * 1000;
                systemTime = Integer.parseInt(split[16].split(":")[1].replace(")", "")) * 1000;

            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int i) {
            out.writeString(user);
            out.writeInt(uid);

            out.writeInt(pid);
            out.writeInt(ppid);

            out.writeLong(vsize);
            out.writeLong(rss);

            out.writeInt(priority);
            out.writeInt(nice);

            out.writeInt(threads);
            out.writeInt(flags);
            out.writeInt(state);

            out.writeString(wchan);
            out.writeString(addr);

            out.writeString(stat);
            out.writeString(tty);

            out.writeString(processName);

            out.writeLong(userTime);
            out.writeLong(systemTime);
        }

        /**
         * The Parcelable contract requires CREATOR so that instances can be rebuilt through the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator<ProcessInfo>() {
            public ProcessInfo createFromParcel(Parcel in) {
                return new ProcessInfo(in);
            }

            public ProcessInfo[] newArray(int size) {
                return new ProcessInfo[size];
            }

        };
    }
    /**
     * Returned by cleanMemory: freedMemory in MB, which can be negative, and the number of kill
     * requests.
     */
    public static class CleanResult{
        public long freedMemory;
        public int killedCount;
    }
    /**
     * Returned by getMemInfo: totalMemory and availableMemory in kB, and usedPercent as a
     * truncated whole percentage.
     */
    public static class MemInfo{
        public long totalMemory;
        public long availableMemory;
        public int usedPercent;
    }
}
