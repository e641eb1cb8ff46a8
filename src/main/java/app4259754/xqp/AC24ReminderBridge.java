/*
 * Links a WebView page to reminder scheduling over a WebMessage channel. attach builds a bridge
 * only when findSection returns a positive section for the URL's instance. On each matching page
 * finish, the bridge closes any earlier port and injects CLIENT. It then creates a channel, keeps
 * one end and posts the other end to the page with an init string. Page requests arrive in
 * receive, which answers each one with JSON on the same port. The generation counter is bumped by
 * closePort on page start, page finish and destroy, and it ties every async callback to the page
 * that set it up.
 */
package app4259754.xqp;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import org.json.JSONObject;

public final class AC24ReminderBridge {
    // Page-side client: exposes window.AC24Reminders and talks to the app over a message port
    private static final String CLIENT = "(function(){if(window.AC24Reminders)return;var port=null,pending={},sequence=0;"
            + "function finish(id,result){var p=pending[id];if(!p)return;clearTimeout(p.timer);delete pending[id];p.resolve(result);}"
            + "function reset(){Object.keys(pending).forEach(function(id){finish(id,{ok:false,error:'disconnected'});});}"
            + "function call(action,options){return new Promise(function(resolve){if(!port){resolve({ok:false,error:'unavailable'});return;}"
            + "var id=++sequence;pending[id]={resolve:resolve,timer:setTimeout(function(){finish(id,{ok:false,error:'timeout'});},10000)};"
            + "try{port.postMessage(JSON.stringify({id:id,action:action,at:options&&options.at,message:options&&options.message}));}"
            + "catch(e){finish(id,{ok:false,error:'disconnected'});}});}"
            + "var api={ready:false,schedule:function(options){return call('schedule',options);},cancel:function(){return call('cancel');},status:function(){return call('status');}};"
            + "window.AC24Reminders=api;window.addEventListener('message',function(event){"
            + "if(event.data!=='AC24_REMINDERS_INIT_1'||!event.ports||!event.ports[0]||(event.source&&event.source!==window))return;"
            + "if(port)port.close();reset();port=event.ports[0];"
            + "port.onmessage=function(event){try{var result=JSON.parse(event.data);finish(result.id,result);}catch(e){}};"
            + "api.ready=true;window.dispatchEvent(new Event('ac24-reminders-ready'));});"
            + "window.addEventListener('pagehide',function(){api.ready=false;if(port)port.close();port=null;reset();});})();";

    private final Activity activity;
    private final WebView webView;
    private final String instance;
    private final int section;
    /**
     * The app's end of the current channel; it is null before the first install and after every
     * closePort.
     */
    private WebMessagePort port;
    /**
     * Once set, trusted() returns false for good, so no later callback or message is acted on.
     */
    private boolean destroyed;
    // Bumped whenever the port is closed, so stale callbacks from an earlier page are ignored
    private int generation;

    /**
     * Returns null when findSection gives zero or less, so callers must check before forwarding
     * lifecycle events.
     */
    public static AC24ReminderBridge attach(Activity activity, WebView webView, String url, int logicalId) {
        String instance = AC24PluginReminders.instance(url);
        int section = AC24PluginReminders.findSection(activity, logicalId, instance);
        return section > 0 ? new AC24ReminderBridge(activity, webView, instance, section) : null;
    }

    private AC24ReminderBridge(Activity activity, WebView webView, String instance, int section) {
        this.activity = activity;
        this.webView = webView;
        this.instance = instance;
        this.section = section;
    }

    /**
     * Requires that the bridge is not destroyed, the activity is not finishing, the WebView's
     * current URL maps to the same instance as at attach, and matchesSection still holds. It is
     * rechecked inside every async callback because the page may have navigated meanwhile.
     */
    private boolean trusted() {
        return !destroyed && !activity.isFinishing() && instance.equals(AC24PluginReminders.instance(webView.getUrl()))
                && AC24PluginReminders.matchesSection(activity, section, instance);
    }

    /**
     * Bumping generation here makes callbacks still pending from the previous page return early.
     */
    public void onPageStarted(String url) { closePort(); }

    /**
     * Acts only while a port is live: it calls cancel for the section, then fires
     * 'ac24-reminders-resume' in the page.
     */
    public void onResume() {
        if (port != null && trusted()) {
            AC24PluginReminders.cancel(activity, section);
            webView.evaluateJavascript("window.dispatchEvent(new Event('ac24-reminders-resume'));", null);
        }
    }

    public void onPageFinished(WebView view, String url) {
        // The view and URL checks run first, so finish events from other views or instances are
        // ignored before trusted() is consulted.
        if (view != webView || !instance.equals(AC24PluginReminders.instance(url)) || !trusted()) return;
        closePort();
        // Captured after closePort, so this value identifies this one installation.
        int pageGeneration = generation;
        AC24PluginReminders.cancel(activity, section);
        // The callback runs after the script has been evaluated, so the page's init listener
        // exists before the port is posted.
        webView.evaluateJavascript(CLIENT, ignored -> {
            try {
                // Bails out if another closePort ran or the page changed while the script was
                // evaluating.
                if (pageGeneration != generation || !trusted()) return;
                WebMessagePort[] ports = webView.createWebMessageChannel();
                // ports[0] stays in the app; ports[1] is handed to the page below.
                port = ports[0];
                port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override public void onMessage(WebMessagePort messagePort, WebMessage message) {
                        try {
                            // Drops messages that arrive on an older port or under an older
                            // generation.
                            if (messagePort != port || pageGeneration != generation || !trusted()) return;
                            receive(messagePort, message.getData());
                        } catch (Exception e) {
                            // Any failure while handling a message disables the whole bridge, not
                            // only this page.
                            destroy();
                            Log.w("AC24Reminders", "Reminder message channel disabled", e);
                        }
                    }
                });
                // The page client accepts only this exact string with a port attached.
                webView.postWebMessage(new WebMessage("AC24_REMINDERS_INIT_1", new WebMessagePort[]{ports[1]}), Uri.parse("https://html.builder.example"));
            } catch (Exception e) {
                destroy();
                Log.w("AC24Reminders", "Reminder bridge installation failed", e);
            }
        });
    }

    private void receive(WebMessagePort messagePort, String data) {
        // Null or oversized payloads get no reply, so the page's promise ends through its
        // 10-second timeout.
        if (data == null || data.length() > 8192) return;
        try {
            JSONObject request = new JSONObject(data);
            JSONObject reply = new JSONObject();
            boolean ok = false;
            int id = request.optInt("id", 0);
            // Without a positive id, the page could not match a reply to a pending call, so none
            // is sent.
            if (id <= 0) return;
            reply.put("id", id);
            String action = request.optString("action", "");
            if ("schedule".equals(action)) {
                Object at = request.opt("at");
                Object message = request.opt("message");
                if (at instanceof Number && message instanceof String) {
                    double value = ((Number) at).doubleValue();
                    // For example, at = 5000 passes and is scheduled, while 5000.5, NaN or
                    // infinity leaves ok false.
                    if (!Double.isNaN(value) && !Double.isInfinite(value) && value == Math.floor(value)) {
                        ok = AC24PluginReminders.schedule(activity, section, instance, ((Number)at).longValue(), (String)message);
                    }
                }
            } else if ("cancel".equals(action)) {
                AC24PluginReminders.cancel(activity, section);
                ok = true;
            } else if ("status".equals(action)) {
                // status changes nothing; it only returns ok together with the shared fields
                // below.
                ok = true;
            }
            reply.put("ok", ok);
            // Every reply carries can_notify and scheduled_at, whether or not the action
            // succeeded.
            if (!ok) reply.put("error", "not_available_or_invalid_request");
            reply.put("can_notify", AC24PluginReminders.allowed(activity));
            reply.put("scheduled_at", AC24PluginReminders.scheduledAt(activity, section));
            messagePort.postMessage(new WebMessage(reply.toString()));
        } catch (Exception ignored) { }
    }

    /**
     * Increments generation even when no port is open, which is what invalidates pending
     * callbacks.
     */
    private void closePort() {
        generation++;
        if (port != null) {
            try { port.close(); } catch (Exception ignored) { }
            port = null;
        }
    }

    /**
     * destroyed is never reset, so a destroyed bridge cannot be reused.
     */
    public void destroy() {
        destroyed = true;
        closePort();
    }
}
