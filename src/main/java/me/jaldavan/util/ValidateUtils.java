/*
 * Form checks that run the StringUtils patterns and blank tests, plus the getters of the User and
 * PassportBean beans, to validate user input. Each method shows an error toast through
 * ToastManager for the first check that fails and returns false. It returns true only when every
 * check passes. The toast is a side effect, so callers just branch on the result.
 */
package me.jaldavan.util;

import me.jaldavan.R;
import me.jaldavan.model.bean.PassportBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.widget.toast.ToastManager;

public class ValidateUtils {
    /**
     * The checks run in field order and only the first failure is shown. Negative values mean
     * unset for most fields. Height must be above 0. A child answer is only required when marriage
     * is above 0.
     */
    public static boolean validateUserInfo(User user) {
        if (StringUtils.isEmpty(user.getNick())) {
            ToastManager.showErrorRes(R.string.info_nick_isempty);
        } else if (user.getIncome() < 0) {
            ToastManager.showErrorRes(R.string.info_income_isempty);
        } else if (user.getMarriage() < 0) {
            ToastManager.showErrorRes(R.string.info_marriage_isempty);
        } else if (user.getMarriage() > 0 && user.getHasChild() < 0) {
            ToastManager.showErrorRes(R.string.info_haschild_isempty);
        } else if (user.getHeight() <= 0) {
            ToastManager.showErrorRes(R.string.info_height_isempty);
        } else if (user.getAddress() < 0) {
            ToastManager.showErrorRes(R.string.info_address_isempty);
        } else if (user.getIndustry() < 0) {
            ToastManager.showErrorRes(R.string.info_industry_isempty);
        } else {
            return true;
        }
        return false;
    }

    public static boolean validateIDCard(String id) {
        if (!StringUtils.isID(id)) {
            ToastManager.showErrorRes(R.string.input_id_err);
            return false;
        }
        return true;
    }

    /**
     * Compares case-sensitively. A null password throws instead of failing.
     */
    public static boolean validatePasswordAuth(String password, String passwordAuth) {
        if (!password.equals(passwordAuth)) {
            ToastManager.showErrorRes(R.string.input_password_diff);
            return false;
        }
        return true;
    }

    public static boolean validatePassword(String password) {
        if (!StringUtils.isPassword(password)) {
            ToastManager.showErrorRes(R.string.input_password_err);
            return false;
        }
        return true;
    }

    public static boolean validatePhone(String phone, boolean isCN) {
        if (!StringUtils.isPhone(phone, isCN)) {
            ToastManager.showErrorRes(R.string.input_phone_err);
            return false;
        }
        return true;
    }

    public static boolean validateAuthCode(String code) {
        if (!StringUtils.isAuthCode(code)) {
            ToastManager.showErrorRes(R.string.input_auth_err);
            return false;
        }
        return true;
    }

    /**
     * An invite code must not be blank.
     */
    public static boolean validateInviteCode(String code) {
        // String.trim only strips characters up to U+0020. A code made only of ideographic spaces
        // therefore passes here, though StringUtils.isEmpty would treat it as blank.
        if (code == null || code.trim().isEmpty()) {
            ToastManager.showError("请输入邀请码");
            return false;
        }
        return true;
    }

    /**
     * A degree must be chosen (index 0 or more) and the school filled in.
     */
    public static boolean validateDegree(int degreeIndex, String school) {
        if (degreeIndex < 0) {
            ToastManager.showError("请选择学历");
            return false;
        }
        if (StringUtils.isEmpty(school)) {
            ToastManager.showError("请填写毕业院校");
            return false;
        }
        return true;
    }

    /**
     * Checks the passport fields in form order and shows the first one missing.
     */
    public static boolean validatePassport(PassportBean passport) {
        // Each branch runs only when the earlier ones pass, so error holds the first missing field
        // in form order. Both photo files are required. Birth is checked through the year alone,
        // which must be positive.
        String error = null;
        if (StringUtils.isEmpty(passport.getName())) {
            error = "请填写姓名";
        } else if (passport.getIdCardTypeTemp() < 0) {
            error = "请选择证件类型";
        } else if (StringUtils.isEmpty(passport.getIdCard())) {
            error = "请填写证件号码";
        } else if (passport.getSex() < 0) {
            error = "请选择性别";
        } else if (passport.getBornYear() <= 0) {
            error = "请选择出生日期";
        } else if (StringUtils.isEmpty(passport.getAddress())) {
            error = "请选择国家或地区";
        } else if (StringUtils.isEmpty(passport.getFile1()) || StringUtils.isEmpty(passport.getFile2())) {
            error = "请上传证件照片";
        }
        if (error != null) {
            ToastManager.showError(error);
            return false;
        }
        return true;
    }
}
