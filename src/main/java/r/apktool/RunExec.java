package r.apktool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a command by starting the program at p and feeding the command to its standard input.
 */
public class RunExec {

    // запуск команды в однопоточном режиме
    public static void Cmd(String p, String c) {
        DataOutputStream os = null;
        Process process = null;

        try {
            process = new ProcessBuilder(p).redirectErrorStream(true).start();
            os = new DataOutputStream(process.getOutputStream());
            os.write((c+ "\n").getBytes("UTF-8"));
            // The trailing "exit" makes the started shell end after the command, so waitFor can
            // return.
            os.writeBytes("exit\n");
            os.flush();

            // The output is read and dropped, so that a full pipe never blocks the command
            byte[] buf = new byte[8192];
            while (process.getInputStream().read(buf) != -1) { }

            // Blocks the caller until the process ends. Every exception is swallowed.
            process.waitFor();

        } catch (Exception ex) { } finally {
            if (os != null) {
                try { os.close(); } catch(IOException e) { }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Each call starts a new thread. The result reaches s as a Message, and t and o come back
     * unchanged under "title" and "other".
     */
    public static void runWork(Handler s, String p, String c, int t, String o) {
        Thread cmd = new Thread(new CommandRunnable(p, c, t, o, s));
        cmd.start();
    }

    static class CommandRunnable implements Runnable {
        private final String path, cmd, other;
        private final int title;
        private final Handler handler;

        CommandRunnable(String p, String c, int t, String o, Handler s) {
            path = p;
            cmd = c;
            title = t;
            other = o;
            handler = s;
        }

        public void run() {
            // This start time is taken before the process is launched.
            long time = System.currentTimeMillis();

            Bundle data = new Bundle();
            Message msg = Message.obtain();

            DataOutputStream os = null;
            Process process = null;
            StringBuilder out = null, err = null;
            // The fields that a result and a failure both carry
            data.putLong("time", time);
            data.putInt("title", title);
            data.putString("other", other);
            try {
                process = Runtime.getRuntime().exec(path);
                os = new DataOutputStream(process.getOutputStream());
                os.write((cmd + "\n").getBytes("UTF-8"));
                os.writeBytes("exit\n");
                os.flush();

                // проверяем поток ошибок
                // It is read in its own thread, so that neither pipe fills while the other is read.
                err = new StringBuilder();
                final StringBuilder errText = err;
                final BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                Thread errThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            for (String line; (line = errReader.readLine()) != null; )
                                errText.append(line).append("\n");
                            errReader.close();
                        } catch (IOException e) { }
                    }
                });
                errThread.start();

                // проверяем поток ответа
                out = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String s;
                // Standard output is read here while the error stream is read in errThread.
                while((s = reader.readLine()) != null) {
                    out.append(s).append("\n");
                }

                reader.close();
                errThread.join();

                // build msg
                data.putString("output", out.toString());
                data.putString("error", err.toString());

                // The message is built before the process exits. On an exception the handler
                // receives the exception as the error instead.
                process.waitFor();

                msg.setData(data);
                // sendMessage hands the result over to the handler's own thread.
                handler.sendMessage(msg);

            } catch (Exception ex) {
                data.putString("output", "");
                data.putString("error", ex.toString());
                msg.setData(data);
                handler.sendMessage(msg);
            } finally {
                if (os != null) {
                    try { os.close(); } catch(IOException e) { }
                }
                if (process != null) {
                    process.destroy();
                }
            }
        }
    }

}
