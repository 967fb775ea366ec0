// Stands in for the phone around the app: its key store, the installed apps (stubs/data/apps.json) and
// the app's own signed package. install() sets them up in a Robolectric test; Device holds the shadows.
package site.fendetro.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

public final class StubHost {
    private StubHost() {}

    /** What the device did since the last drain (services created and destroyed, TUNs opened). */
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static Application installedFor;

    /** stubs/data, or `stubs.dir`/data. */
    public static File data(String name) {
        return new File(new File(System.getProperty("stubs.dir", "stubs"), "data"), name);
    }

    /**
     * Sets up the device for the running test's application, once: the AndroidKeyStore provider, the
     * apps of stubs/data/apps.json and the app's own signer. Call it before the app reaches them
     * (first thing in a test, or @Before), with Device's shadows (Services, Vpn, VpnBuilder, Pfd,
     * Packages) and ShadowCalvorix in @Config(shadows = ...) or robolectric.properties.
     */
    public static synchronized void install() {
        AndroidKeyStore.register();
        Application app = RuntimeEnvironment.getApplication();
        // The key store is registered on every call, but the apps and the signer are set up only
        // once for each application.
        if (installedFor == app) return;
        installedFor = app;
        try {
            JSONObject d = new JSONObject(Files.readString(data("apps.json").toPath()));
            ShadowPackageManager pm = Shadow.extract(app.getPackageManager());
            JSONArray apps = d.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) installApp(pm, apps.getJSONObject(i));
            signSelf(pm.getInternalMutablePackageInfo(app.getPackageName()), d.getJSONObject("self"));
        } catch (Exception e) {
            throw new IllegalStateException("StubHost: stubs/data/apps.json: " + e, e);
        }
    }

    /** Events since the last call, oldest first. */
    public static List<String> drainEvents() {
        synchronized (events) {
            List<String> out = new ArrayList<>(events);
            events.clear();
            return out;
        }
    }

    static void event(String what) { events.add(what); }

    private static void installApp(ShadowPackageManager pm, JSONObject a) throws Exception {
        String pkg = a.getString("package");
        String label = a.getString("label");
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = ApplicationInfo.FLAG_INSTALLED;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = a.optString("version", "1.0");
        pi.applicationInfo = ai;
        pm.installPackage(pi);
        // One launcher activity each, unless the entry names several.
        JSONArray acts = a.optJSONArray("activities");
        int n = acts == null ? 1 : acts.length();
        for (int i = 0; i < n; i++) {
            // An entry without activities gets a single launcher activity named pkg.MainActivity.
            // Each activity is exported and answers ACTION_MAIN with CATEGORY_LAUNCHER only.
            ComponentName c = new ComponentName(pkg, pkg + "." + (acts == null ? "MainActivity" : acts.getString(i)));
            ActivityInfo act = pm.addActivityIfNotPresent(c);
            act.nonLocalizedLabel = label;
            act.applicationInfo = ai;
            act.exported = true;
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(c, f);
        }
    }

    /** The app is signed with the first certificate of the key store the entry names. */
    private static void signSelf(PackageInfo self, JSONObject s) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(data(s.getString("signerKeyStore")))) {
            ks.load(in, s.getString("password").toCharArray());
        }
        Certificate cert = ks.getCertificate(ks.aliases().nextElement());
        Signature sig = new Signature(cert.getEncoded());
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {sig});
        self.signingInfo = info;
        // The signingInfo and the older signatures field both carry the one certificate.
        self.signatures = new Signature[] {sig};
    }
}
