/*
 * Builds release JSON in the shape of a published release and checks what AndroidRelease.parse
 * makes of it: a release object, null, or an IOException. The helpers assemble one tag object with
 * an assets array from string pieces. Each refused case changes a single field of an otherwise
 * valid release, so that field alone must cause the refusal.
 */
package com.elmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

public class AndroidReleaseTest {
  private static final String URL =
      "https://github.com/example-maintainer/ElmeDex/releases/download/v1.10.0/";
  /**
   * A well-formed digest: the prefix followed by 64 lowercase hex characters, the length of a
   * SHA-256 value written in hex.
   */
  private static final String DIGEST = "sha256:" + "ab".repeat(32);

  private static String asset(String url, String state, String digest, long size) {
    return "{\"name\":\"ElmeDex-1.10.0-android.apk\",\"browser_download_url\":\"" + url
        + "ElmeDex-1.10.0-android.apk\",\"state\":\"" + state + "\",\"digest\":\"" + digest
        + "\",\"size\":" + size + "}";
  }

  private static AndroidRelease parse(String tag, boolean draft, boolean prerelease,
      String installed, String... assets) throws Exception {
    return AndroidRelease.parse(new JSONObject("{\"tag_name\":\"" + tag + "\",\"draft\":" + draft
        + ",\"prerelease\":" + prerelease + ",\"assets\":[" + String.join(",", assets) + "]}"),
        installed);
  }

  /**
   * Every refused case claims 1.9.5 is installed, so the release would otherwise be offered as an
   * update.
   */
  private static void refused(String tag, boolean draft, boolean prerelease, String... assets) {
    assertThrows(IOException.class, () -> parse(tag, draft, prerelease, "1.9.5", assets));
  }

  @Test
  public void releaseRules() throws Exception {
    String good = asset(URL, "uploaded", DIGEST, 4096);
    AndroidRelease release = parse("v1.10.0", false, false, "1.9.5", good);
    assertEquals("1.10.0", release.version);
    assertEquals(4096, release.size);
    // An equal or newer installed version gives null rather than an exception: there is no update,
    // but the release itself is valid.
    assertNull(parse("v1.10.0", false, false, "1.10.0", good));
    assertNull(parse("v1.10.0", false, false, "2.0.0", good));

    refused("v1.10.0", true, false, good);
    refused("v1.10.0", false, true, good);
    refused("v1.10", false, false, good);
    // The download link drops the "v" from the tag folder, so it no longer matches the release
    // tag.
    refused("v1.10.0", false, false, asset(URL.replace("v1.10.0", "1.10.0"), "uploaded", DIGEST, 4096));
    refused("v1.10.0", false, false, asset(URL, "starter", DIGEST, 4096));
    // Uppercase and far too short for a digest.
    refused("v1.10.0", false, false, asset(URL, "uploaded", "sha256:AB", 4096));
    refused("v1.10.0", false, false, asset(URL, "uploaded", DIGEST, 0));
    // One byte over 256 MiB, just past the size limit.
    refused("v1.10.0", false, false, asset(URL, "uploaded", DIGEST, 256L * 1024 * 1024 + 1));
    // The same asset twice is refused, as is a release with no asset at all.
    refused("v1.10.0", false, false, good, good);
    refused("v1.10.0", false, false);
  }
}
