package mivelia.io;

import java.util.Locale;

/**
 * All recognized known extension types.
 */
public enum FileType {
  SINGLE(".wzd", "application/wizard.wzd", "AFRL Encryption Wizard File"),
  ARCHIVE(".wza", "application/wizard.wza", "AFRL Encryption Wizard Archive"),
  KEYCHAIN(".wzk", "application/wizard.wzk", "AFRL Encryption Wizard Keychain"),
  BASE64(".b64", "application/wizard.b64", "AFRL Encryption Wizard Base64");

  /**
   * Full stop prefixed extension.
   */
  private final String dotExtension;

  /**
   * Valid known MIME type for the extension.
   */
  private final String mimeType;

  /**
   * A basic description of the file type.
   */
  private final String description;

  private FileType(String extension, String mimetype, String description)
  {
    this.dotExtension = extension;
    this.mimeType = mimetype;
    this.description = description;
  }

  /**
   * Get full stop prefixed extension.
   *
   * @return file extension including the full stop ({@code .}) prefix.
   */
  public final String getDotExtension() {
    return this.dotExtension;
  }

  /**
   * Get extension without prefixing full stop.
   *
   * @return file extension as it appears suffixed to an existing filename.
   */
  public final String getPlainExtension() {
    // Every constant's extension starts with a full stop, so dropping the first character gives
    // the plain form, e.g. ".wzd" becomes "wzd".
    return this.dotExtension.substring(1);
  }

  /**
   * Get associated MIME type association.
   *
   * @return associated MIME-type
   */
  public final String getMimeType() {
    return this.mimeType;
  }

  /**
   * Get a basic text description of the content type.
   *
   * @return a basic text description of the content type
   */
  public final String getDescription() {
    return this.description;
  }

  /**
   * Suffix the extension to a passed String, without regard to pre-existing conditions.
   *
   * @param ancestor string to have extension appended to
   * @return ancestor string with canonical extension appended to the end
   */
  public String appendTo(String ancestor) {
    return ancestor + this.getDotExtension();
  }

  /**
   * Strip the extension from the end of a given string.
   *
   * @param name string to have extension stripped from
   * @return string with canonical extension stripped, or name if the
   * canonical filetype extension isn't tailing
   */
  public String stripFrom(String name) {
    String dotExt = this.getDotExtension();
    int dotExtlen = dotExt.length();
    // If name is shorter than the extension, sep is negative and regionMatches returns false, so
    // name comes back unchanged.
    int sep = name.length() - dotExtlen;
    // The match ignores case, so "notes.WZD" strips to "notes".
    if (name.regionMatches(true, sep, dotExt, 0, dotExtlen)) {
      return name.substring(0, sep);
    }
    return name;
  }

  /**
   * Get a basic description of this object.
   *
   */
  public String toString() {
    return "FileType[" + this.dotExtension + ", " + this.mimeType + ", " + this.description + "]";
  }

  /**
   * Lookup FileType by string extension.
   *
   * @param ext file extension as a string
   * @return FileType with matching extension string
   * @throws IllegalArgumentException if the string only contains a full stop string
   * @throws NullPointerException if the argument string is null
   */
  public static final FileType lookupByExt(String ext) {
    // A null ext throws NullPointerException here, and an empty string returns null.
    int extlen = ext.length();
    if (extlen == 0) {
      return null;
    }

    char firstchar = ext.charAt(0);
    if (extlen == 1 && firstchar == '.') {
      throw new IllegalArgumentException("extension only a full stop");
    }

    // Locale.ENGLISH keeps the lowercasing independent of the default locale, so letters such as
    // 'I' always map to 'i'.
    ext = ext.toLowerCase(Locale.ENGLISH);
    if (firstchar != '.') {
      // The leading full stop is optional on input, so "WZA" and ".wza" both find ARCHIVE.
      ext = '.' + ext;
    }

    for (FileType v:values()) {
      if (v.dotExtension.equals(ext)) return v;
    }
    // Unknown extensions give null, not an exception.
    return null;
  }
}
