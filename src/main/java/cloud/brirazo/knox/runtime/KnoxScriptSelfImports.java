/*
 * Strips a module Base block's import of Base from five listed PeixesBRExpansion script files as
 * ScriptManager.LoadFile passes their text to stripComments. repair normalizes the path, looks it
 * up in REVIEWED, and requires that the loader's current mod is PeixesBRExpansion and enabled,
 * that the loaded file is the installed one by real path, size and SHA-256, and that the loader's
 * text equals that file's contents with line endings normalized. It then replaces the before text
 * with after only when before occurs exactly once. Every failed condition, and any IOException or
 * RuntimeException, returns the text unchanged.
 */
package cloud.brirazo.knox.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import zombie.ZomboidFileSystem;
import zombie.scripting.ScriptManager;

/**
 * Removes the self-import of Base from five reviewed PeixesBRExpansion script files.
 *
 * <p>The repair applies only when the loaded file matches the reviewed size and SHA-256, the loader's
 * text equals that file, and the import block occurs exactly once; otherwise the text is returned
 * unchanged.</p>
 */
public final class KnoxScriptSelfImports {
  /**
   * before is the exact text to replace and after its replacement; bytes and sha256 pin the file
   * on disk.
   */
  record Source(int bytes, String sha256, String before, String after) {}

  static final Map<String, Source> REVIEWED = Map.ofEntries(
      Map.entry("media/scripts/peixesbrx_lendarios_models.txt", new Source(5813,
  "50506adc8d88f12690c06ce1d1faa2c1f25df59e9de8d3a0bb68d9ba16bf0359",
  "module Base\n{\n    imports\n    {\n        Base\n    }", "module Base\n{\n")),
    Map.entry("media/scripts/peixesbrx_upgrade_items.txt", new Source(17756,
  "adf03dca960e3078136b5f1d2b8576a0c1517c7480d916fcac8acb5e973590db",
  "module Base\n{\n    imports { Base }", "module Base\n{\n")),
    Map.entry("media/scripts/peixesbr_items.txt", new Source(12372,
  "49fd41e025ab22783de1b080af78f55669aca733de02e6ae42e98759c3db4ed5",
  "module Base\n{\n    imports\n    {\n        Base\n    }", "module Base\n{\n")),
    Map.entry("media/scripts/peixesbr_models.txt", new Source(20921,
  "9ea6b57d1313578f3761034f993077607cfc94c098003ffa33040eaf4c160907",
  "module Base\n{\n    imports\n    {\n        Base\n    }", "module Base\n{\n")),
    Map.entry("media/scripts/peixesbr_trofeus.txt", new Source(4282,
  "fac68e4e91b001212a40dda50258ea910b61c0c06ce2c5638b543fcc508d7272",
  "module Base\n{\n    imports\n    {\n        Base\n    }", "module Base\n{\n")));

  private KnoxScriptSelfImports() {}

  public static String repair(String content, String logicalPath) {
    // Null text passes through so stripComments sees what it would have without the call.
    if (content == null) return null;
    if (logicalPath == null) return content;
    // Same key normalization as KnoxOptionalScriptOverrides: backslashes to slashes, lower case.
    Source source = REVIEWED.get(logicalPath.replace('\\', '/').toLowerCase(Locale.ROOT));
    if (source == null) return content;
    try {
      ZomboidFileSystem fs = ZomboidFileSystem.instance;
      if (!"PeixesBRExpansion".equals(ScriptManager.getCurrentLoadFileMod())
          || !fs.getModIDs().contains("PeixesBRExpansion")) return content;
      String current = ScriptManager.getCurrentLoadFileAbsPath();
      String expected = fs.getAbsolutePath(logicalPath);
      if (current == null || expected == null) return content;
      Path actual = Path.of(current);
      // toRealPath throws IOException for a missing file, which the catch turns into an unchanged
      // return.
      if (!actual.toRealPath().equals(Path.of(expected).toRealPath())
          || !Files.isRegularFile(actual) || Files.size(actual) != source.bytes()) return content;
      byte[] bytes;
      // Reading one byte past the expected length catches a file that grew after the size check.
      try (InputStream in = Files.newInputStream(actual)) { bytes = in.readNBytes(source.bytes() + 1); }
      if (bytes.length != source.bytes() || !source.sha256().equals(
          HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))) return content;
      StringBuilder normalized = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new StringReader(
          new String(bytes, StandardCharsets.UTF_8)))) {
        // readLine accepts \n, \r\n and \r, and each line gets '\n', so "a\r\nb" becomes "a\nb\n",
        // with a final newline even when the file lacks one.
        for (String line; (line = reader.readLine()) != null;) normalized.append(line).append('\n');
      }
      // The loader's text must equal the verified file with normalized line endings.
      if (!content.contentEquals(normalized)) return content;
      int first = content.indexOf(source.before());
      // The second search starts after the first match ends, so only a separate, non-overlapping
      // repeat rejects the repair.
      if (first < 0 || content.indexOf(source.before(), first + source.before().length()) >= 0) {
        return content;
      }
      // Example: "module Base\n{\n    imports { Base }\n..." becomes "module Base\n{\n\n...",
      // since after ends with a newline and the text that followed before is kept.
      return content.substring(0, first) + source.after()
          + content.substring(first + source.before().length());
    } catch (IOException | RuntimeException ignored) {
      return content;
    } catch (NoSuchAlgorithmException e) {
      // NoSuchAlgorithmException is neither an IOException nor a RuntimeException, so it escapes
      // repair wrapped as an IllegalStateException.
      throw new IllegalStateException(e);
    }
  }
}
