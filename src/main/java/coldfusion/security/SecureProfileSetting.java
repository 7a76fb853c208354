package coldfusion.security;

/** Type only: one setting of the secure profile. */
public class SecureProfileSetting {
}
