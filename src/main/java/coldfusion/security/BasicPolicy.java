package coldfusion.security;

/** Type only: the server's basic security policy. */
public class BasicPolicy {
}
