package com.calldorado;

import android.app.Activity;
import android.os.Bundle;

import com.calldorado.permissions.CalldoradoPermissionHandler;

/**
 * The SDK's public types and its start.
 */
public class Calldorado {

    /**
     * The order matters: the tests pair values()[i] with the i-th targeting key.
     */
    public enum TargetingOption {
        BirthDate, Gender, Education, MaritalStatus, HouseholdIncome, ParentalStatus, Interests
    }

    public enum OptInPresentationType {
        /** No server decides here, so the SDK's own opt-in is shown. */
        ServerControlled
    }

    /**
     * The content of a dynamic re-engagement.
     */
    public static class ReEngagementField {
        /**
         * The image array is stored and returned as passed, so later changes by the caller show
         * through.
         */
        private final String fieldName;
        private final String deeplinkUrl;
        private final String message;
        private final int imageId;
        private final byte[] imageByteArray;
        private final String startDate;
        private final String endDate;

        public ReEngagementField(String fieldName, String deeplinkUrl, String message, int imageId,
                                 byte[] imageByteArray, String startDate, String endDate) {
            this.fieldName = fieldName;
            this.deeplinkUrl = deeplinkUrl;
            this.message = message;
            this.imageId = imageId;
            this.imageByteArray = imageByteArray;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getDeeplinkUrl() {
            return deeplinkUrl;
        }

        public String getMessage() {
            return message;
        }

        public int getImageId() {
            return imageId;
        }

        public byte[] getImageByteArray() {
            return imageByteArray;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }
    }

    /**
     * Gets, per permission name, 0 when granted, 1 when denied and 2 when denied with "don't ask again".
     */
    public interface CalldoradoPermissionCallback {
        /**
         * The arrays are parallel: response i answers name i.
         */
        void onInitDone(String[] permissionNames, int[] permissionResponse);
    }

    /**
     * Gets whether the opt-in is accepted, and the answers to the permissions asked for.
     */
    public interface CalldoradoFullCallback {
        /**
         * When success is false the opt-in was declined, and both arrays are empty.
         */
        void onInitDone(boolean success, String[] permissionNames, int[] permissionResponse);
    }

    /**
     * Starts the SDK as the standard setup does.
     *
     * @param activity The Activity against which the opt-in and the permissions are asked for
     * @param options  Not used
     * @param callback Gets the result of the setup
     */
    public static void startCalldorado(Activity activity, Bundle options, CalldoradoFullCallback callback) {
        // options is ignored. The handler always gets false and ServerControlled, the only
        // presentation type.
        CalldoradoPermissionHandler.initCalldorado(activity, false, OptInPresentationType.ServerControlled, callback);
    }
}
