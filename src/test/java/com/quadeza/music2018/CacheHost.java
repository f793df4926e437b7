/*
 * Stands in for the Android system in tests. Start intents are routed to a single instance per
 * service class, created on first use. settle() keeps pumping the main looper, the started
 * services and the broadcast printing until a second passes with nothing new. bind() and destroy()
 * act on the AudioCacheService instance. The run test turns a list of steps into intents and
 * direct service calls, printing each step and every service broadcast.
 */
package com.quadeza.music2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Android's part, played under Robolectric: hands each intent that is started to the one running instance
// of its service and delivers the broadcasts. Its test `run` takes steps from -Drun (see README.md).
@RunWith(RobolectricTestRunner.class)
public class CacheHost {
    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Running services keyed by class name; one entry means one instance, as on a device.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Incremented for each delivered start, so every onStartCommand gets a new id.
     */
    private int startId;
    /**
     * How many broadcasts have been printed so far; settle also compares it with the total to tell
     * whether new ones arrived.
     */
    private int printed;

    Intent action(String name) {
        // An explicit intent, so Robolectric records it as a started service for settle to
        // deliver.
        return new Intent("com.quadeza.music2018.AudioCache.action." + name).setClass(application, AudioCacheService.class);
    }

    void send(Intent intent) throws Exception {
        // startService only records the intent; settle delivers it, and everything it triggers,
        // before send returns.
        application.startService(intent);
        settle();
    }

    AudioCacheService bind() {
        // Expects the service to be running already; without an earlier send the map lookup gives
        // null and this throws.
        return ((ServiceBinder) running.get(AudioCacheService.class.getName()).onBind(new Intent())).getService();
    }

    void destroy() throws Exception {
        // Removing the instance makes the next start create a fresh service.
        running.remove(AudioCacheService.class.getName()).onDestroy();
        settle();
    }

    List<Intent> broadcasts() {
        return shadowOf(application).getBroadcastIntents();
    }

    // Runs until nothing new has happened for about a second.
    void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000) {
            // Runs queued main-thread work, such as onPostExecute callbacks and delivery to
            // registered receivers.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).getNextStartedService();
            // Intents that services start themselves arrive here too, and each class gets its own
            // instance, created on first use.
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                running.get(name).onStartCommand(intent, 0, ++startId);
            } else if (printed == broadcasts().size()) {
                Thread.sleep(10);
                continue;
            }
            for (; printed < broadcasts().size(); printed++) {
                Intent broadcast = broadcasts().get(printed);
                if (broadcast.getAction().startsWith("com.quadeza.music2018.AudioCache.broadcast.")) {
                    // Prints the last segment of the action and of each extra's key, for example
                    // DELETED FROM_URI=... TO_PATH=...; broadcasts with other action prefixes are
                    // counted but not printed.
                    StringBuilder line = new StringBuilder(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
                    Bundle extras = broadcast.getExtras();
                    for (String key : extras.keySet()) {
                        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                    }
                    System.out.println(line);
                }
            }
            // Any activity restarts the one-second window, so settle returns only after a full
            // second with nothing started and nothing broadcast.
            quietSince = System.currentTimeMillis();
        }
    }

    @Test
    public void run() throws Exception {
        send(action("START"));
        AudioCacheService service = bind();
        for (String step : System.getProperty("run", "").split(";")) {
            List<String> words = Arrays.asList(step.trim().split("\\s+"));
            String argument = (words.size() > 1) ? words.get(1) : null;
            System.out.println("> " + step.trim());
            switch (words.get(0)) {
                case "DOWNLOAD":
                case "DELETE":
                case "SAVE_CACHE":
                case "LOAD_CACHE":
                case "SET_ITEM":
                    send(action(words.get(0))
                            .putExtra("com.quadeza.music2018.extra." + (words.get(0).endsWith("_CACHE") ? "FILENAME" : "FROM_URI"), argument)
                            .putExtra("com.quadeza.music2018.extra.OVERWRITE", words.contains("overwrite"))
                            .putExtra("com.quadeza.music2018.extra.AUTOPLAY", words.contains("autoplay")));
                    break;
                case "SWITCH":
                    // SWITCH and CANCEL call the bound service directly, then settle so their
                    // effects finish before the next step.
                    service.switchCache(argument);
                    settle();
                    break;
                case "CANCEL":
                    service.cancelDownload(argument);
                    settle();
                    break;
                case "STATUS":
                    System.out.println(service.getStatus(argument) + " cached=" + service.isCached(argument) + " path=" + service.getFilePath(argument));
                    break;
                case "":
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
        }
        // Destroys the service at the end and settles, so its shutdown work and broadcasts
        // complete before the test returns.
        destroy();
    }
}
