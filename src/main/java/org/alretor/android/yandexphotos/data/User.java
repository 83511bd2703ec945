/*
 * Account name and password, neither ever null: the constructor and setPassword ignore null and
 * keep the empty-string defaults. Users sort and print by name.
 */
package org.alretor.android.yandexphotos.data;

public final class User implements Comparable {

    protected String name = "";

    protected String password = "";

    public User(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    public final String getName() {
        return name;
    }

    public final void setPassword(String pass) {
        if (pass != null) {
            this.password = pass;
        }
    }

    public final String getPassword() {
        return password;
    }

    public final boolean hasEmptyPassword() {
        return (password == null || password.equals(""));
    }

    /**
     * String.compareTo is case-sensitive, so "Bob" sorts before "alice".
     */
    public final int compareTo(Object obj) {
        User u = (User)obj;
        return name.compareTo(u.name);
    }

    public final String toString() {
        return name;
    }
}
