// Stand-in for the MediaToolBox plug-in's job service (com.velrevel.mediatoolbox, a separate app of
// the same maker, not to be had), which RecordingController binds through IMediaToolBoxTask. It
// hands the media work to Debian's ffprobe / ffmpeg on a background thread and reports each job's
// states through its IMediaToolBoxTaskCallback: STATE 0 started, 1 progress (TIME, DURATION,
// BITRATE, SPEED, SIZE), 2 error (MESSAGE), 3 done (probe: MESSAGE = ffprobe's JSON; record:
// OUTPUT_URI = the file; screenshot: SCREENSHOT_PATH). Jobs are described by JOB_ID (a ticket from
// buyTicket), JOB_TYPE (1 probe, 2 record, 3 screenshot), TARGET_URI, TARGET_PROBE_RESULT,
// OUTPUT_URI (a file name), OUTPUT_URI_EXT, OUTPUT_DURATION (minutes) and FRAME_TIME (seconds).
package com.velrevel.mediatoolbox.job;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.library.IMediaToolBoxTaskCallback;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs each ticketed job on its own thread as an ffprobe or ffmpeg process looked up on the PATH,
 * and reports states only to a callback registered under that job's id. A ticket works for one
 * startJob call, since startJob removes it before running.
 */
public class DownloaderService extends Service {

    private final Map<String, IMediaToolBoxTaskCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<String, Process> running = new ConcurrentHashMap<>();
    private final Map<String, Boolean> tickets = new ConcurrentHashMap<>();

    private final IMediaToolBoxTask.Stub binder = new IMediaToolBoxTask.Stub() {
        @Override
        public String buyTicket() {
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, Boolean.TRUE);
            return ticket;
        }

        @Override
        public void startJob(final Bundle job, IMediaToolBoxTaskCallback cb) {
            final String id = job.getString("JOB_ID");
            if (cb != null) callbacks.put(id, cb);
            if (tickets.remove(id) == null) {
                report(id, error("unknown ticket " + id));
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runJob(id, job);
                }
            }, "mediatoolbox-" + id).start();
        }

        @Override
        public void stopCurrentJob(String uuid) {
            Process process = uuid != null ? running.get(uuid) : null;
            if (process == null) return;
            try {
                // ffmpeg's own "quit" key: it ends the file properly
                process.getOutputStream().write('q');
                process.getOutputStream().flush();
            } catch (IOException e) {
                process.destroy();
            }
        }

        @Override
        public void registerCallback(String uuid, IMediaToolBoxTaskCallback cb) {
            callbacks.put(uuid, cb);
        }

        @Override
        public void unRegisterCallback(String uuid) {
            callbacks.remove(uuid);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (Process process : running.values()) process.destroy();
        super.onDestroy();
    }

    private void runJob(String id, Bundle job) {
        String uri = job.getString("TARGET_URI");
        File dir = getCacheDir();
        try {
            switch (job.getInt("JOB_TYPE")) {
                case 1: {
                    String json = run(id, Arrays.asList("ffprobe", "-v", "quiet", "-print_format", "json",
                            "-show_format", "-show_streams", uri), null);
                    report(id, json != null ? state(3, "MESSAGE", json) : error("ffprobe failed on " + uri));
                    break;
                }
                case 2: {
                    File out = new File(dir, job.getString("OUTPUT_URI", "media") + "_" + id + "."
                            + job.getString("OUTPUT_URI_EXT", "mkv"));
                    int seconds = job.getInt("OUTPUT_DURATION") * 60;
                    int duration = seconds > 0 ? seconds : probedDuration(job.getString("TARGET_PROBE_RESULT"));
                    List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-nostats",
                            "-progress", "pipe:1", "-i", uri));
                    if (seconds > 0) cmd.addAll(Arrays.asList("-t", String.valueOf(seconds)));
                    cmd.addAll(Arrays.asList("-c", "copy", out.getPath()));
                    run(id, cmd, new Progress(id, duration));
                    // a stopped recording keeps what it has
                    report(id, out.length() > 0 ? state(3, "OUTPUT_URI", out.getPath()) : error("recording failed: " + uri));
                    break;
                }
                case 3: {
                    File out = new File(dir, job.getString("OUTPUT_URI", "shot") + "_" + id + ".jpg");
                    run(id, Arrays.asList("ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(job.getInt("FRAME_TIME")),
                            "-i", uri, "-frames:v", "1", out.getPath()), null);
                    report(id, out.length() > 0 ? state(3, "SCREENSHOT_PATH", out.getPath()) : error("screenshot failed: " + uri));
                    break;
                }
                default:
                    report(id, error("unknown job type " + job.getInt("JOB_TYPE")));
            }
        } catch (IOException | InterruptedException e) {
            report(id, error(String.valueOf(e.getMessage())));
        }
    }

    /** Runs a command: its output (null if it failed) or, with a Progress, feeds it the output lines. */
    private String run(String id, List<String> cmd, Progress progress) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        running.put(id, process);
        // a recording reports it started once it can be stopped
        if (progress != null) report(id, state(0, null, null));
        try {
            InputStream in = process.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (progress != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) progress.line(line);
            } else {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            return process.waitFor() == 0 ? bytes.toString("UTF-8") : null;
        } finally {
            running.remove(id);
        }
    }

    /** ffmpeg's -progress output (key=value lines, each block ending with progress=...) as STATE 1. */
    private class Progress {
        private final String id;
        private final int duration;
        private final Bundle data = state(1, null, null);

        Progress(String id, int duration) {
            this.id = id;
            this.duration = duration;
        }

        void line(String line) {
            int eq = line.indexOf('=');
            if (eq < 0) return;
            String key = line.substring(0, eq), value = line.substring(eq + 1).trim();
            if (key.equals("out_time_us")) data.putInt("TIME", (int) (number(value) / 1000000));
            if (key.equals("total_size")) data.putLong("SIZE", (long) number(value));
            if (key.equals("bitrate")) data.putDouble("BITRATE", number(value.replace("kbits/s", "")));
            if (key.equals("speed")) data.putDouble("SPEED", number(value.replace("x", "")));
            if (key.equals("progress")) {
                data.putInt("DURATION", duration);
                report(id, new Bundle(data));
            }
        }
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int probedDuration(String probeJson) {
        try {
            return (int) new JSONObject(probeJson).getJSONObject("format").optDouble("duration", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    private static Bundle state(int state, String key, String value) {
        Bundle data = new Bundle();
        data.putInt("STATE", state);
        if (key != null) data.putString(key, value);
        return data;
    }

    private static Bundle error(String message) {
        return state(2, "MESSAGE", message);
    }

    private void report(String id, Bundle data) {
        IMediaToolBoxTaskCallback cb = callbacks.get(id);
        if (cb == null) return;
        try {
            cb.onTaskStateChange(data);
        } catch (RemoteException e) {
            callbacks.remove(id);
        }
    }
}
