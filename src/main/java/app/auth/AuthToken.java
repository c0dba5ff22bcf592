/*
 * Holds a single token string as a value object: equality, hash code and string form all come from
 * that string alone, and two instances with null tokens compare equal.
 */
package app.auth;

import com.google.android.gms.common.internal.Objects;

public class AuthToken {
    private String token;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AuthToken)) return false;
        AuthToken other = (AuthToken) o;
        return Objects.equal(token, other.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(token);
    }
    public AuthToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("token", token)
                .toString();
    }
}
