package me.jaldavan.util;

import me.jaldavan.R;
import me.jaldavan.entity.User;
import me.jaldavan.view.TopToast;

public class ValidateUtils {
    /**
     * Checks fields in a fixed order, shows only the first failing message, and returns false.
     * Negative values mean "not set". Height must be positive, and has-child is required only when
     * marriage is above 0.
     */
    public static boolean validateUserInfo(User user) {
        if (StringUtils.isEmpty(user.getNick())) {
            TopToast.makeError(R.string.info_nick_isempty).show();
        } else if (user.getIncome() < 0) {
            TopToast.makeError(R.string.info_income_isempty).show();
        } else if (user.getMarriage() < 0) {
            TopToast.makeError(R.string.info_marriage_isempty).show();
        } else if (user.getMarriage() > 0 && user.getHasChild() < 0) {
            TopToast.makeError(R.string.info_haschild_isempty).show();
        } else if (user.getHeight() <= 0) {
            TopToast.makeError(R.string.info_height_isempty).show();
        } else if (user.getAddress() < 0) {
            TopToast.makeError(R.string.info_address_isempty).show();
        } else if (user.getIndustry() < 0) {
            TopToast.makeError(R.string.info_industry_isempty).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Each validator shows its own error toast and returns false when the check fails.
     */
    public static boolean validateIDCard(String id) {
        if (!StringUtils.isID(id)) {
            TopToast.makeError(R.string.input_id_err).show();
            return false;
        }
        return true;
    }

    /**
     * A null password throws. A null passwordAuth counts as different.
     */
    public static boolean validatePasswordAuth(String password, String passwordAuth) {
        if (!password.equals(passwordAuth)) {
            TopToast.makeError(R.string.input_password_diff).show();
            return false;
        }
        return true;
    }

    public static boolean validatePassword(String password) {
        if (!StringUtils.isPassword(password)) {
            TopToast.makeError(R.string.input_password_err).show();
            return false;
        }
        return true;
    }

    public static boolean validatePhone(String phone, boolean isCN) {
        if (!StringUtils.isPhone(phone, isCN)) {
            TopToast.makeError(R.string.input_phone_err).show();
            return false;
        }
        return true;
    }

    public static boolean validateAuthCode(String code) {
        if (!StringUtils.isAuthCode(code)) {
            TopToast.makeError(R.string.input_auth_err).show();
            return false;
        }
        return true;
    }
    
}
