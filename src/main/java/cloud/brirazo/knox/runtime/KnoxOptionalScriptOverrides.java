/*
 * Decides, per script file, whether ScriptManager.LoadFile may go ahead, returning false only to
 * skip specific vehicle scripts that ProjectConvergence loads for a mod that is not enabled. The
 * public shouldLoad normalizes the path, looks it up in REVIEWED and, for listed paths, gathers
 * the loader's current mod and absolute path, the installed absolute path and the enabled mod IDs.
 * The package-private overload then requires that the owning mod is disabled, that the loader is
 * ProjectConvergence, that both paths resolve to the same real file, and that its size and SHA-256
 * match. Any failed condition or error lets the file load.
 */
package cloud.brirazo.knox.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zombie.ZomboidFileSystem;
import zombie.scripting.ScriptManager;

/**
 * Skips reviewed vehicle scripts loaded from ProjectConvergence when the mod they belong to is not
 * enabled.
 *
 * <p>A file is skipped only if the loaded file is the installed one and matches the reviewed size
 * and SHA-256; every other load goes ahead.</p>
 */
public final class KnoxOptionalScriptOverrides {
  /**
   * mod is the mod ID that must be enabled for the file to load; bytes is the exact file length
   * and sha256 the lowercase hex digest of its contents.
   */
  record Source(String mod, int bytes, String sha256) {}

  /**
   * Keys are lower-case with forward slashes to match the normalized lookup key; Map.ofEntries
   * throws at class initialization on duplicate keys, while shared values, as in the four 72-byte
   * entries, are allowed.
   */
  static final Map<String, Source> REVIEWED = Map.ofEntries(
      Map.entry("media/scripts/vehicles/87vwgolfmk2d2.txt", new Source("92vwGolfMk2", 9118,
  "6154eb0cdcb5c2e87eb0a0b268755a86808b3a9fb25e80362cd5b11b64b4b027")),
    Map.entry("media/scripts/vehicles/87vwgolfmk2d4.txt", new Source("92vwGolfMk2", 9120,
  "9d8a548efe23d738b811568ce1d7346ebb7ca512c511aa84dfe9ec724cf1b187")),
    Map.entry("media/scripts/vehicles/87vwgolfgtimk2d2.txt", new Source("92vwGolfMk2", 11275,
  "9528dfbbdd0b551eb29e67a1e6c86a4019d6c295974a110baf9e39e4647f1d3a")),
    Map.entry("media/scripts/vehicles/92vwgolfmk2d2.txt", new Source("92vwGolfMk2", 10050,
  "445813ed2a4ba7d36674d801cf8929536c210808657f4a0bf99a22ac6b6180fd")),
    Map.entry("media/scripts/vehicles/92vwgolfmk2d4.txt", new Source("92vwGolfMk2", 9462,
  "e1559deebe4b3f6019d8c889927ac2932f5602161e14156ee157342c1bc50bb3")),
    Map.entry("media/scripts/vehicles/92vwgolfgtimk2d2.txt", new Source("92vwGolfMk2", 8813,
  "45bd83209bf2cf78ed3441593d4574341b381cbc29389d136b7e6505c3a3af73")),
    Map.entry("media/scripts/vehicles/91vwgolfmk2country.txt", new Source("92vwGolfMk2", 8692,
  "91b617a694c422c62b0b9830e132cbb0c2edbf3edc4d7567be9a1c7380fc8a04")),
    Map.entry("media/scripts/vehicles/template_85chevyimpalapd.txt", new Source("85chevyCaprice", 8512,
  "ef28ef6144d05157e273ac28532a6eddbb0cd19f556cd6c86395617f665910cd")),
    Map.entry("media/scripts/vehicles/89volvo242turbo.txt", new Source("89volvo200", 9899,
  "44b986dd3802276a6fe12301b16fb16ed1bb25a88a184e14aad174a1823dd6c7")),
    Map.entry("media/scripts/vehicles/89volvo244sedan.txt", new Source("89volvo200", 9608,
  "e451b13357792d1b25698a866caaed88a9fb509f7d0ad9acf554cfa743193c6a")),
    Map.entry("media/scripts/vehicles/template_ch76_sparetires.txt", new Source("76chevyKseries", 18589,
  "755dbb6ee36413c8d490380b8ec1bd412a4a231b7b4917d4d484864af006cdb2")),
    Map.entry("media/scripts/vehicles/82jeepj10t.txt", new Source("82jeepJ10", 6835,
  "4e8f2ea750ed69f5643b9cef7796516ab42f87a6a97447949f9b5cd985fc4203")),
    Map.entry("media/scripts/vehicles/89fordbroncoranger.txt", new Source("89fordBronco", 7951,
  "a6cc921b3e6bd1cb7be5eb4d93c8621ed6fb35485a3aaca65da05aeee0fcfa58")),
    Map.entry("media/scripts/vehicles/87chevysuburbanop.txt", new Source("87chevySuburban", 8710,
  "61a3a39932971fdbcdd7747642764c0ec1b3be032140ce90c268ed07c1651e81")),
    Map.entry("media/scripts/vehicles/93chevysilveradok3500wrecker.txt", new Source("93chevySuburban", 10085,
  "1acdb2140c87a1dc4333675e44d104970d49a1ad55a3cc0d05a70fffe9da5eef")),
    Map.entry("media/scripts/vehicles/template_pc_jp84_sparetires.txt", new Source("84jeepXJ", 4152,
  "a261193530b588335a57d8750958460e6e005be35958bb8ca56fcb7f84fab4a1")),
    Map.entry("media/scripts/vehicles/67gt500.txt", new Source("67gt500", 9400,
  "cc1a97d755243d020a987b53ce0fb533abed3a962a2d56ce27953e70d67c1907")),
    Map.entry("media/scripts/vehicles/67gt500e.txt", new Source("67gt500", 9904,
  "eafb8714ee2cd6b7fa179e6aec97bdd6b295d5f4b964164cb280ef5d6fcb643d")),
    Map.entry("media/scripts/vehicles/69camarors.txt", new Source("69camaro", 11561,
  "16281380a57c1a8c7ce22b60ad47c9d3064491b5d236cf41ada347faf83ed089")),
    Map.entry("media/scripts/vehicles/69camaross.txt", new Source("69camaro", 10834,
  "f897e0359e2d36695a5a34e136e37117880bd858868235f2b346688ebf4fe56f")),
    Map.entry("media/scripts/vehicles/template_gtr73_sparetires.txt", new Source("73nissanGTR", 1734,
  "9bb71b56b3e558ac07b92ade4d3347b4d10b99f6d84d27f48c19c41e65239259")),
    // These four share the same 72-byte content.
    Map.entry("media/scripts/vehicles/69minips.txt", new Source("69mini", 72,
  "172e707ecb4cbfce98887aa7a4ec43acdf57bb12b7f6f5db503fffe48bd10518")),
    Map.entry("media/scripts/vehicles/82firebirdkarr.txt", new Source("82firebird", 72,
  "172e707ecb4cbfce98887aa7a4ec43acdf57bb12b7f6f5db503fffe48bd10518")),
    Map.entry("media/scripts/vehicles/82firebirdkitt.txt", new Source("82firebird", 72,
  "172e707ecb4cbfce98887aa7a4ec43acdf57bb12b7f6f5db503fffe48bd10518")),
    Map.entry("media/scripts/vehicles/81deloreandmc12bttf.txt", new Source("81deloreanDMC12", 72,
  "172e707ecb4cbfce98887aa7a4ec43acdf57bb12b7f6f5db503fffe48bd10518")));

  private KnoxOptionalScriptOverrides() {}

  /** Called at the start of the injected ScriptManager.LoadFile; false skips the file. */
  public static boolean shouldLoad(String relativePath) {
    // A null path has nothing to match, so the load proceeds.
    if (relativePath == null) return true;
    // Example: "media\\scripts\\vehicles\\67GT500.txt" becomes
    // "media/scripts/vehicles/67gt500.txt", which is found in REVIEWED.
    String key = relativePath.replace('\\', '/').toLowerCase(Locale.ROOT);
    Source source = REVIEWED.get(key);
    // Paths not in REVIEWED are never skipped.
    if (source == null) return true;
    try {
      // The installed path is looked up with the caller's relativePath as given, not the
      // lower-cased key.
      return shouldLoad(source, ScriptManager.getCurrentLoadFileMod(),
          ScriptManager.getCurrentLoadFileAbsPath(),
          ZomboidFileSystem.instance.getAbsolutePath(relativePath),
          ZomboidFileSystem.instance.getModIDs());
    } catch (IOException | RuntimeException ignored) {
      // An IOException (for example toRealPath on a missing file) or a RuntimeException, including
      // the wrapped missing-algorithm error, resolves toward loading.
      return true;
    }
  }

  static boolean shouldLoad(Source source, String loadingMod, String loadingPath,
      String installedPath, List<String> enabledMods) throws IOException {
    // A null mod list cannot prove the mod is disabled, so the file loads.
    if (enabledMods == null || enabledMods.contains(source.mod())) return true;
    // Only loads attributed to ProjectConvergence are candidates for skipping.
    if (!"ProjectConvergence".equals(loadingMod)
        || loadingPath == null || installedPath == null) return true;
    Path full = Path.of(loadingPath);
    // Comparing real paths resolves symlinks and relative segments; the size check rules out a
    // differing file before any bytes are read.
    if (!full.toRealPath().equals(Path.of(installedPath).toRealPath())
        || !Files.isRegularFile(full) || Files.size(full) != source.bytes()) return true;

    try (InputStream in = Files.newInputStream(full)) {
      // Reading one byte past the expected length detects a file that grew after the size check:
      // for 9118 expected, up to 9119 are read, and 9119 means load.
      byte[] data = in.readNBytes(source.bytes() + 1);
      if (data.length != source.bytes()) return true;
      try {
        String digest = HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256").digest(data));
        // A matching digest returns false, which skips the file; any other digest loads it.
        return !source.sha256().equals(digest);
      } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
  }
}
