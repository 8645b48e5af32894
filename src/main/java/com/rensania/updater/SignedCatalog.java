/*
 * Checks RSA-signed JSON update metadata and turns it into Release and Patch descriptors for one
 * fixed package, channel and signing certificate. verify unwraps a two-field envelope and checks
 * the signature. release and patches then run channel on the result, and patches needs the Release
 * from release to match its target. Every rejection is an IllegalArgumentException from require,
 * and download URLs are rebuilt from hashes and only compared with the metadata.
 */
package com.rensania.updater;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SignedCatalog {
  public static final String PACKAGE = "org.remorquelab.androidtest.next";
  public static final String CERT = "7e63f1bc881fdfc4b6dbebe0d71e780efa5a30fee3e3da199e5bef4913e9b6f1";
  public static final String LEGACY = "https://legacy-downloads.example";
  public static final String ORIGIN = "https://downloads.example";
  public static final long RESERVE = 32L * 1024 * 1024;
  private final PublicKey key;

  public SignedCatalog(String pem) throws Exception {
    // Strips the PEM marker lines and decodes the rest as Base64 into X.509 DER bytes for an RSA
    // key.
    byte[] der = Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", ""), Base64.DEFAULT);
    key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
  }

  private static void require(boolean value) { if (!value) throw new IllegalArgumentException("Untrusted update metadata"); }
  /**
   * Only Integer or Long values pass, so decimals and numeric strings are rejected, and the value
   * must lie in min..max inclusive; a missing key makes JSONObject.get throw.
   */
  private static long number(JSONObject o, String n, long min, long max) throws Exception { Object v=o.get(n); require(v instanceof Integer || v instanceof Long); long r=((Number)v).longValue(); require(r>=min&&r<=max); return r; }
  private static String string(JSONObject o, String n) throws Exception { Object v=o.get(n); require(v instanceof String); return (String)v; }

  public JSONObject verify(byte[] body) throws Exception {
    // The raw body must be 1 to 65,536 bytes and the envelope must hold exactly two keys, so an
    // extra field is refused.
    require(body!=null&&body.length>0&&body.length<=65536);
    JSONObject envelope=new JSONObject(new String(body, StandardCharsets.UTF_8));
    require(envelope.length()==2);
    String p=string(envelope,"payload"), s=string(envelope,"signature");
    // Only the standard Base64 alphabet with at most two trailing '=' passes, so line breaks or
    // URL-safe characters fail before decoding.
    require(p.matches("[A-Za-z0-9+/]*={0,2}")&&s.matches("[A-Za-z0-9+/]*={0,2}"));
    byte[] payload=Base64.decode(p, Base64.DEFAULT), sig=Base64.decode(s, Base64.DEFAULT);
    require(payload.length>0&&payload.length<=32768);
    // The signature covers the decoded payload bytes, and the payload is parsed as JSON only after
    // it verifies.
    Signature check=Signature.getInstance("SHA256withRSA"); check.initVerify(key); check.update(payload);
    require(check.verify(sig)); return new JSONObject(new String(payload, StandardCharsets.UTF_8));
  }

  private static void channel(JSONObject o) throws Exception {
    require(number(o,"schema",1,1)==1&&string(o,"channel").equals("internal")&&string(o,"package_name").equals(PACKAGE)&&string(o,"certificate_sha256").equals(CERT));
  }

  public static ApkDelta.Identity identity(JSONObject o) throws Exception { return new ApkDelta.Identity(number(o,"size",1,ApkDelta.MAX_APK),string(o,"sha256")); }
  public static boolean same(ApkDelta.Identity a, ApkDelta.Identity b){ return a.size==b.size&&a.sha256.equals(b.sha256); }

  public Release release(byte[] body) throws Exception {
    JSONObject o=verify(body); channel(o);
    // The Release constructor derives, from the version code and APK hash, the only URL accepted
    // below.
    Release r=new Release(number(o,"version_code",13,2_100_000_000),new ApkDelta.Identity(number(o,"apk_size_bytes",1,ApkDelta.MAX_APK),string(o,"apk_sha256")));
    String u=string(o,"apk_url");
    // The same path on the legacy host is also accepted.
    require(u.equals(r.url)||u.equals(LEGACY+r.url.substring(ORIGIN.length())));
    return r;
  }

  public List<Patch> patches(byte[] body, Release expected) throws Exception {
    JSONObject o=verify(body); channel(o);
    require(string(o,"kind").equals("rr-apk-delta-index-v1")&&number(o,"client_protocol",1,1)==1);
    JSONObject t=o.getJSONObject("target");
    require(same(identity(t),expected.apk)&&number(t,"version_code",13,2_100_000_000)==expected.code&&string(t,"url").equals(expected.url));
    JSONArray values=o.getJSONArray("patches"); require(values.length()>0&&values.length()<=8);
    List<Patch> result=new ArrayList<>(); Set<String> bases=new HashSet<>();
    for(int i=0;i<values.length();i++){ JSONObject p=values.getJSONObject(i); JSONObject b=p.getJSONObject("base"), f=p.getJSONObject("patch");
      require(string(p,"format").equals("rr-apk-delta-v1"));
      // Base version codes must run from 13 up to one below the target's, e.g. target 40 allows
      // 13..39; the target identity comes from the Release, not the entry.
      Patch item=new Patch(number(b,"version_code",13,expected.code-1),identity(b),expected.apk,identity(f));
      // Set.add returns false on a repeated base hash, so two entries for one base APK reject the
      // whole index.
      require(bases.add(item.expected.base.sha256)); require(string(f,"url").equals(item.url)); result.add(item); }
    return result;
  }

  public static final class Release { public final long code; public final ApkDelta.Identity apk; public final String url;
    /**
     * For code 40 and a hash starting 0123456789ab, the URL ends in
     * /downloads/Ramp_Rivals_40_0123456789ab.apk.
     */
    Release(long code, ApkDelta.Identity apk){ this.code=code; this.apk=apk; url=ORIGIN+"/downloads/Ramp_Rivals_"+code+"_"+apk.sha256.substring(0,12)+".apk"; }
    public String catalogUrl(){ return ORIGIN+"/updates/deltas/catalog-"+code+"-"+apk.sha256+".json"; } }
  public static final class Patch { public final long baseCode; public final ApkDelta.Expected expected; public final String url;
    Patch(long code, ApkDelta.Identity base, ApkDelta.Identity target, ApkDelta.Identity patch){ baseCode=code; expected=new ApkDelta.Expected(base,target,patch); url=ORIGIN+"/updates/deltas/"+patch.sha256+".rrd"; }
    /**
     * Example: patch 5,000,000 and target 40,000,000 bytes need 5,000,000 + 80,000,000 +
     * 33,554,432 = 118,554,432 bytes.
     */
    public long requiredSpace(){ return expected.patch.size+2*expected.target.size+RESERVE; }
    /**
     * Target 40,000,000 with patch 30,000,000 qualifies; target 3,000,000 with patch 2,200,000
     * passes the 80% test but saves only 800,000 bytes, so it does not.
     */
    public boolean worthwhile(){ return expected.patch.size<=expected.target.size*.80&&expected.target.size-expected.patch.size>=1_000_000; } }
}
