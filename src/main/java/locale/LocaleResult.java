package locale;

/**
 * Result of a locale change
 */
public class LocaleResult {
}
