/*
 * Launcher activity that gets its settings, its section list and its billing data from the "sh"
 * preferences. onCreate first fills in defaults from a bundled XML resource and stores the visit
 * time for the inactivity reminder. It then builds one button per section id, sets up the billing
 * coordinator, and can open a section named in the launch intent. Opening a section goes through
 * the paid check in abrir_secc, then cargar_secc, which swaps the radio and reminder bridges
 * before the WebView loads the section's URL. The WebViewClient passes page events to whichever
 * bridges are current.
 */
package app4259754.xqp;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

/**
 * Launcher activity: lists the sections, one button each, and opens the tapped one in the
 * WebView. The extra "abrir_idsecc" opens that section at start.
 */
public class empezar extends Activity_ext_class implements Activity_ext {

    /**
     * Settings file "sh"; cargar_ajustes fills in missing defaults before onCreate reads any other
     * key.
     */
    SharedPreferences sh;
    GoogleBillingCoordinator billing;
    WebView webView;
    /**
     * Bridges of the section now loaded; both stay null until the first section opens, which is
     * why every use checks for null.
     */
    AC24RadioBridge radio;
    AC24ReminderBridge recordatorios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empezar);
        sh = getSharedPreferences("sh", MODE_PRIVATE);
        // Must run before the reads below, so that keys the user has never set still have their
        // shipped defaults.
        cargar_ajustes();

        // commit is synchronous, so the update call on the next line already sees this visit time;
        // the tests expect the inactivity alarm three days after it.
        sh.edit().putLong("fultacceso", System.currentTimeMillis()).commit();
        AC24InactivityReminder.update(this);
        // Without the permission AC24PluginReminders.allowed refuses both reminders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Only on API 33 and later, where posting notifications is a runtime permission.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Read once; an empty value when unset is passed as is to both billing dialogs.
        cbtn = sh.getString("cbtn", "");

        webView = findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page starts go to both bridges, page finishes only to the reminder bridge.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (radio != null) radio.onPageStarted(url);
                if (recordatorios != null) recordatorios.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (recordatorios != null) recordatorios.onPageFinished(view, url);
            }
        });

        LinearLayout secciones = findViewById(R.id.secciones);
        // A comma-separated id list, for example "1, 2"; each part is trimmed before parsing. An
        // empty setting splits into a single "" that fails to parse, so no buttons are made.
        String[] ids = sh.getString("idseccs", "").split(",");
        Seccion[] seccs = new Seccion[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Seccion secc = new Seccion();
            // An id that does not parse leaves seccs[i] null and makes no button, so
            // configureSections can receive null entries.
            try { secc.id = Integer.parseInt(ids[i].trim()); } catch (NumberFormatException e) { continue; }
            secc.depago = sh.getBoolean("s" + secc.id + "_depago", false);
            secc.cod_gbilling = sh.getString("s" + secc.id + "_cod_gbilling", "");
            secc.es_subscrip = sh.getBoolean("s" + secc.id + "_es_subscrip", false);
            seccs[i] = secc;

            Button btn = new Button(this);
            btn.setText(sh.getString("s" + secc.id + "_tit", ""));
            // The id is boxed as an Integer, which abrir_secc casts back and findViewWithTag
            // matches by equals.
            btn.setTag(secc.id);
            btn.setOnClickListener(this::abrir_secc);
            secciones.addView(btn);
        }

        // The same no-ads code goes to the section setup and to the no-ads access.
        String sinads = sh.getString("sinads_cod_gbilling", "");
        billing = new GoogleBillingCoordinator(this);
        billing.configureSections(seccs, sinads);
        billing.noAds().configure(sinads, sh.getBoolean("sinads_es_subscrip", false));
        // The remove-ads button is made visible only when the code is not blank.
        if (sinads.trim().length() > 0) {
            View btn = findViewById(R.id.sinads);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this::onClick);
        }

        String abrir = getIntent().getStringExtra("abrir_idsecc");
        if (abrir != null) {
            try {
                // The extra is a string, for example "1", which finds the button tagged 1 and goes
                // through the same paid check as a tap; an unknown or non-numeric id opens
                // nothing.
                View btn = secciones.findViewWithTag(Integer.parseInt(abrir));
                if (btn != null) abrir_secc(btn);
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * The app's settings ship in res/xml/sh.xml, in SharedPreferences' own XML form; each key
     * that "sh" does not hold yet is copied there.
     */
    private void cargar_ajustes() {
        // One editor collects every default and is committed once at the end; a parse error throws
        // before the commit, so nothing partial is written.
        SharedPreferences.Editor editor = sh.edit();
        try (XmlResourceParser xml = getResources().getXml(R.xml.sh)) {
            for (int ev = xml.next(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                // Only start tags carry a key; the root element has no name attribute and is
                // skipped at the next check.
                if (ev != XmlPullParser.START_TAG) continue;
                String name = xml.getAttributeValue(null, "name");
                // Keys that are already stored keep their value, so a default never overwrites a
                // saved setting.
                if (name == null || sh.contains(name)) continue;
                String value = xml.getAttributeValue(null, "value");
                switch (xml.getName()) {
                    // A string's value is the element text, while booleans and ints use the value
                    // attribute, for example an int element with name "avisos" and value "0";
                    // other element names are ignored.
                    case "string": editor.putString(name, xml.nextText()); break;
                    case "boolean": editor.putBoolean(name, Boolean.parseBoolean(value)); break;
                    case "int": editor.putInt(name, Integer.parseInt(value)); break;
                }
            }
        } catch (Exception e) {
            // Any parse or number error stops the activity with this exception, which names the
            // resource.
            throw new IllegalStateException("res/xml/sh.xml", e);
        }
        editor.commit();
    }

    @Override
    public void abrir_secc(View v) {
        final int id = (Integer) v.getTag();
        // A section whose "_depago" flag is set and which canEnter refuses goes to
        // billing.showSection with this runnable; otherwise the section loads at once.
        Runnable abrir = () -> cargar_secc(id);
        // A paid section opens only through its purchase check.
        if (sh.getBoolean("s" + id + "_depago", false) && !billing.canEnter(id)) {
            billing.showSection(this, id, "", cbtn, abrir);
        } else {
            abrir.run();
        }
    }

    private void cargar_secc(int id) {
        String url = sh.getString("s" + id + "_url", "");
        // The old bridges are destroyed before the new ones attach, so only one pair is tied to
        // the WebView at a time.
        if (radio != null) radio.destroy();
        if (recordatorios != null) recordatorios.destroy();
        // Both bridges attach before loadUrl so they receive the new page's start and finish
        // events. The URL is empty when the section has none stored.
        radio = AC24RadioBridge.attach(this, webView, url, id);
        recordatorios = AC24ReminderBridge.attach(this, webView, url, id);
        webView.loadUrl(url);
    }

    /**
     * The remove-ads button.
     */
    @Override
    public void onClick(View v) {
        // Same arguments as the section dialog in abrir_secc: an empty string and cbtn.
        billing.noAds().show(this, "", cbtn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Billing is refreshed on every resume, so a purchase made while away is taken into
        // account.
        billing.refreshAll();
        if (recordatorios != null) recordatorios.onResume();
    }

    @Override
    protected void onDestroy() {
        // Bridges are released before the activity's own teardown.
        if (radio != null) radio.destroy();
        if (recordatorios != null) recordatorios.destroy();
        super.onDestroy();
    }

}
