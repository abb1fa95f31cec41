/*
 * Pairs a User with a ticked flag for a selection list. Equality and hashing depend only on the
 * user, so a participant can be found by its user whatever its tick. contains matches search text
 * against the user's name and phone.
 */
package com.mirarix.zbaboIM.gui.select;

import com.mirarix.zbaboIM.users.User;

import java.util.Locale;

public class Participant {
	private User user;
	private boolean is_checked;
	private static final int PRIME_NUM = 31;

	public Participant(User user, boolean isChecked) {
		this.user = user;
		this.is_checked = isChecked;
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isChecked() {
		return this.is_checked;
	}

	public void setIsChecked(boolean isChecked) {
		this.is_checked = isChecked;
	}

	@Override
	public int hashCode() {
		int result = (this.user == null) ? 0 : this.user.hashCode();
		return PRIME_NUM + result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this != obj) {
			if (obj == null)
				result = false;
			else {
				if (!getClass().equals(obj.getClass()))
					result = false;
				else {
					// Always true once the classes match, so a subclass instance never equals a
					// plain Participant.
					if (!(obj instanceof Participant))
						result = false;
					else {
						final Participant other = (Participant) obj;
						if (this.user == null) {
							if (other.user != null)
								result = false;
						} else {
							if (!this.user.equals(other.user))
								result = false;
						}
					}
				}
			}
		}
		return result;
	}

    public boolean contains(final CharSequence str, final Locale locale) {
        // The text must be a String, as it is cast. With an English locale "Ann" becomes "ann",
        // which the name "Joanna" contains, so the result is true. A null user, or a null name and
        // phone, gives false.
        String search_str = ((String)str).toLowerCase(locale);
        if (user != null) {
            String name = user.getName();
            if (name != null) {
                name = name.toLowerCase(locale);
            }
            String phone = user.getPhone();
            if (phone != null) {
                phone = phone.toLowerCase(locale);
            }
            if ((name != null && name.contains(search_str)) || (phone != null && phone.contains(search_str))) {
                return true;
            }
            return false;
        }
        return false;
    }

}
