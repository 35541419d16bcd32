package com.tv.aplay;

import android.text.Editable;
import android.text.TextWatcher;

import com.zennolia.dmrender.BaseActivity;

/**
 * Keeps the name being typed within the rules: a character that makes it too long, or that is no
 * letter, digit or Chinese character, is taken back out.
 */
class NameTextWatcher implements TextWatcher {
	private final BaseActivity activity;

	NameTextWatcher(BaseActivity activity) {
		this.activity = activity;
	}

	private boolean accepts(String name) {
		if (activity instanceof MainActivity) {
			MainActivity main = (MainActivity) activity;
			return main.isValidName(name, false) && main.isNameLengthValid(name);
		}
		// Any activity other than MainActivity must be a MainSettingActivity, or the cast throws
		// ClassCastException.
		MainSettingActivity setting = (MainSettingActivity) activity;
		return setting.isValidName(name, false) && setting.isNameLengthValid(name);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > 0 && !accepts(s.toString())) {
			// Deleting re-enters afterTextChanged, so characters come off the end until the name
			// is accepted or empty.
			s.delete(s.length() - 1, s.length());
		}
	}
}
