package com.elmedex.android;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Release metadata, trust, download and digest policy for the official Android asset.
 */
final class AndroidRelease {
    private static final String API =
            "https://api.github.com/repos/example-maintainer/ElmeDex/releases/latest";
    static final String PAGE =
            "https://github.com/example-maintainer/ElmeDex/releases/latest";
    private static final String DOWNLOAD =
            "https://github.com/example-maintainer/ElmeDex/releases/download/";
    /**
     * Allows three dot-separated numbers without leading zeros. Each has at most nine digits, so
     * 999999999 still fits in an int for isNewer.
     */
    private static final Pattern VERSION = Pattern.compile(
            "(0|[1-9][0-9]{0,8})(\\.(0|[1-9][0-9]{0,8})){2}");
    /**
     * 256 MiB is 268,435,456 bytes.
     */
    private static final long MAX_APK_SIZE = 256L * 1024L * 1024L;

    final String version;
    private final String url;
    private final String digest;
    final long size;

    private AndroidRelease(String version, String url, String digest, long size) {
        this.version = version; this.url = url; this.digest = digest; this.size = size;
    }

    static AndroidRelease check(Context context, String installedVersion)
            throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Release metadata is capped at 1 MiB.
        fetch(context, API, bytes, 1024L * 1024L);
        return parse(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)), installedVersion);
    }

    static AndroidRelease parse(JSONObject release, String installedVersion)
            throws IOException, JSONException {
        String tag = release.getString("tag_name");
        // The tag may carry a leading "v". The download URL keeps the tag as written, while the
        // asset name uses the bare version.
        String version = tag.startsWith("v") ? tag.substring(1) : tag;
        if (release.getBoolean("draft") || release.getBoolean("prerelease")
                || !VERSION.matcher(version).matches()
                || installedVersion == null || !VERSION.matcher(installedVersion).matches())
            throw new IOException("Unexpected release version");
        // Null means the installed version is equal or newer.
        if (!isNewer(version, installedVersion)) return null;
        String assetName = "ElmeDex-" + version + "-android.apk";
        String expectedUrl = DOWNLOAD + tag + "/" + assetName;
        AndroidRelease selected = null;
        JSONArray assets = release.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (!assetName.equals(asset.optString("name"))) continue;
            String digest = asset.optString("digest");
            // A missing size throws JSONException before the checks below run.
            long size = asset.getLong("size");
            // A second asset with the same name fails the whole release rather than one being
            // picked.
            if (selected != null || !expectedUrl.equals(asset.optString("browser_download_url"))
                    || !"uploaded".equals(asset.optString("state"))
                    || !digest.matches("sha256:[0-9a-f]{64}")
                    || size <= 0L || size > MAX_APK_SIZE) throw new IOException("Unexpected Android release asset");
            selected = new AndroidRelease(version, expectedUrl,
                    digest.substring("sha256:".length()), size);
        }
        if (selected == null) throw new IOException("The release has no Android APK");
        return selected;
    }

    private static boolean isNewer(String candidate, String installed) {
        String[] remote = candidate.split("\\.");
        String[] local = installed.split("\\.");
        // Both strings passed VERSION, so each has exactly three parts. Parts compare as numbers,
        // so 1.10.0 is newer than 1.9.5.
        for (int i = 0; i < remote.length; i++) {
            int order = Integer.compare(Integer.parseInt(remote[i]), Integer.parseInt(local[i]));
            if (order != 0) return order > 0;
        }
        return false;
    }

    void download(Context context, OutputStream output)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The response may not exceed the advertised size, and a shorter one fails the length
        // check below.
        long received = fetch(context, url,
                new DigestOutputStream(output, digest), size);
        if (received != size || !this.digest.equals(hex(digest.digest())))
            throw new IOException("APK download failed its checksum");
    }

    private static String hex(byte[] bytes) {
        char[] hex = "0123456789abcdef".toCharArray(), result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first, so 0xa7 becomes "a7". This matches the lowercase digest
            // from the metadata.
            result[i * 2] = hex[(bytes[i] & 0xff) >>> 4];
            result[i * 2 + 1] = hex[bytes[i] & 0xf];
        }
        return new String(result);
    }

    private static long fetch(Context context, String location, OutputStream output, long limit)
            throws IOException {
        URL url = new URL(location);
        // One 120-second budget covers every redirect and the body. It is checked only when a read
        // returns.
        long deadline = SystemClock.elapsedRealtime() + 120_000L;
        // Allows at most five requests: the first plus four redirects.
        for (int redirect = 0; redirect <= 4; redirect++) {
            String host = url.getHost();
            boolean api = "api.github.com".equals(host);
            boolean github = api || "github.com".equals(host);
            boolean asset = "release-assets.githubusercontent.com".equals(host)
                    || "objects.githubusercontent.com".equals(host);
            // Every hop, including redirect targets, must be HTTPS on the default port with no
            // user info and an allowed host. An explicit ":443" is rejected too.
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                    || url.getPort() != -1 || (!github && !asset))
                throw new IOException("Unexpected update server");
            HttpsURLConnection connection = open(url);
            try {
                int status;
                try {
                    status = connection.getResponseCode();
                } catch (SSLHandshakeException broken) {
                    // A failed handshake is retried once, on a fresh connection that trusts only
                    // the bundled root for this host group.
                    connection.disconnect();
                    connection = open(url);
                    useReleaseRoot(context, connection, github);
                    status = connection.getResponseCode();
                }
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException("Update redirect without a destination");
                    // A relative Location value resolves against the current URL.
                    url = new URL(url, next);
                    continue;
                }
                if (status != 200) throw new IOException("Update server returned HTTP " + status);
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[64 * 1024];
                    long received = 0, read;
                    while ((read = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > deadline)
                            throw new IOException("Update request interrupted or timed out");
                        received += read;
                        // This is checked before writing, so bytes past the limit never reach the
                        // output.
                        if (received > limit) throw new IOException("Update response is too large");
                        output.write(buffer, 0, (int) read);
                    }
                    return received;
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many update redirects");
    }

    private static HttpsURLConnection open(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are followed by hand so that each target's host passes the checks in fetch.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "ElmeDex-Android");
        if ("api.github.com".equals(url.getHost())) {
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
        }
        return connection;
    }

    private static void useReleaseRoot(Context context, HttpsURLConnection connection, boolean github)
            throws IOException {
        try {
            // github.com and api.github.com use one bundled root, and the asset hosts use the
            // other.
            String asset = github ? "updater/sectigo-root-e46.pem" : "updater/isrg-root-x1.pem";
            try (InputStream input = context.getAssets().open(asset)) {
                // An empty store that trusts only the bundled release root.
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("release-root", CertificateFactory.getInstance("X.509")
                        .generateCertificate(input));
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trusted);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, factory.getTrustManagers(), null);
                connection.setSSLSocketFactory(tls.getSocketFactory());
            }
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not configure GitHub HTTPS trust", error);
        }
    }
}
