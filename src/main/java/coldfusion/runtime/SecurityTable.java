package coldfusion.runtime;

/** Type only: a request's login state. */
public class SecurityTable {
}
