/*
 * Parses and range-checks release metadata JSON at construction, then lets callers verify
 * downloaded bytes against the SHA-256 digest it declares.
 */
package family.blossom.tv;

import java.security.MessageDigest;

import org.json.JSONObject;

final class UpdateRelease {
    final int versionCode;
    final String version;
    final String url;
    final String sha256;

    UpdateRelease(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        versionCode = object.getInt("versionCode");
        version = object.getString("version");
        url = object.getString("url");
        sha256 = object.getString("sha256");
        Catalog.validateUrl(url, false);
        // The checksum must be exactly 64 hex digits, the length of a SHA-256 digest.
        if (versionCode <= 0 || version.isEmpty() || version.length() > 64 || !sha256.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException("Invalid release metadata");
    }

    void verifyChecksum(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            hex.append(String.format("%02x", b & 0xff));
        // Ignoring case accepts uppercase hex digits in the metadata.
        if (!hex.toString().equalsIgnoreCase(sha256))
            throw new SecurityException("Checksum mismatch");
    }
}
