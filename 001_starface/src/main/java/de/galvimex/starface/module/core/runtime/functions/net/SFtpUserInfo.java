package de.galvimex.starface.module.core.runtime.functions.net;

import com.jcraft.jsch.UserInfo;

/**
 * Answers the SSH login prompts of JSch with the given password; questions such as an unknown host
 * key are answered with yes.
 */
public class SFtpUserInfo implements UserInfo {

	private final String password;

	public SFtpUserInfo(String password) {
		this.password = password;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public boolean promptPassword(String message) {
		return true;
	}

	@Override
	public String getPassphrase() {
		return null;
	}

	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}

	@Override
	public boolean promptYesNo(String message) {
		return true;
	}

	@Override
	public void showMessage(String message) {
	}
}
