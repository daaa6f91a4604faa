// Stand-in for Chaquopy's Python, whose native runtime does not load on a desktop JVM. It runs
// Debian's /usr/bin/python3 as one child process with src/main/python (Chaquopy's source folder)
// on PYTHONPATH. Each call is a JSON line on the child's stdin; the child imports the module,
// calls the function and answers with a JSON line. The child, and the threads that the module
// starts in it, live until the JVM ends and closes its stdin.
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class Python {
    private static final String CHILD = String.join("\n",
            "import importlib, json, os, sys",
            "out = os.fdopen(os.dup(1), 'w')",
            "os.dup2(2, 1)",
            "for line in sys.stdin:",
            "    q = json.loads(line)",
            "    try:",
            "        r = {'value': getattr(importlib.import_module(q['module']), q['name'])(*q['args'])}",
            "    except BaseException as e:",
            "        r = {'error': '%s: %s' % (type(e).__name__, e)}",
            "    out.write(json.dumps(r) + '\\n')",
            "    out.flush()");
    private static Python instance;
    private final Process child;
    private final BufferedReader replies;

    private Python() throws Exception {
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "-c", CHILD)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("PYTHONPATH", new File("src/main/python").getAbsolutePath());
        child = pb.start();
        replies = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8));
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        try {
            instance = new Python();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(name, null);
    }

    synchronized Object call(String module, String name, Object[] args) {
        try {
            String q = new JSONObject().put("module", module).put("name", name)
                    .put("args", new JSONArray(args)).toString() + "\n";
            OutputStream o = child.getOutputStream();
            o.write(q.getBytes(StandardCharsets.UTF_8));
            o.flush();
            String line = replies.readLine();
            if (line == null) throw new RuntimeException("python3 ended");
            JSONObject r = new JSONObject(line);
            if (r.has("error")) throw new RuntimeException(r.getString("error"));
            return r.opt("value");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
