/*
 * Wraps each single-device open API method in one method that builds its parameters, posts them
 * through OpenApiCall and routes the reply to a matching callback interface. Most methods turn an
 * entity's data object into parameters, with the token added. upgradeDevice and setLocalRecordPlan
 * build their parameters by hand. Methods that change a setting map the reply as a bare JsonObject
 * and report true. Methods that read pass the typed Response on. Every result arrives on the main
 * thread, and no state is kept between calls.
 */
package videoapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvoria.video.openapi.entity.BreathingLightStatusData;
import com.syvoria.video.openapi.entity.DeviceAlarmParamData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;
import com.syvoria.video.openapi.entity.DeviceStorageData;
import com.syvoria.video.openapi.entity.DeviceUnBindData;
import com.syvoria.video.openapi.entity.DeviceVersionListData;
import com.syvoria.video.openapi.entity.FormatSDCardData;
import com.syvoria.video.openapi.entity.FrameReverseStatusData;
import com.syvoria.video.openapi.entity.LocalRecordPlanData;
import com.syvoria.video.openapi.entity.ModifyBreathingLightStatusData;
import com.syvoria.video.openapi.entity.ModifyFrameReverseStatusData;
import com.syvoria.video.openapi.entity.RestartDeviceData;
import com.syvoria.video.openapi.entity.SdStatusData;
import com.syvoria.video.openapi.entity.SetDeviceAlarmSensitivityData;
import com.syvoria.video.openapi.entity.SetLocalRecordPlanData;
import com.syvoria.video.openapi.entity.TimeZoneConfigByWeekData;
import com.syvoria.video.openapi.entity.TimeZoneQueryByWeekData;

import java.util.function.Consumer;

/**
 * Open API calls on a single device of the current account.
 */
public class DeviceUnbindApi {

    /** Sends one open API method; a success goes to onSuccess, an error to onError. */
    private static <T> void call(String method, JsonObject params, Class<T> responseType, final Consumer<T> onSuccess, final Consumer<Throwable> onError) {
        // Adapts the two Consumers to a ResponseCallback, so each public method can pass method
        // references of its own callback interface instead of writing an anonymous class.
        OpenApiCall.post(method, params, responseType, new ResponseCallback<T>() {
            @Override
            public void onSuccess(T response) {
                onSuccess.accept(response);
            }

            @Override
            public void onError(Throwable throwable) {
                onError.accept(throwable);
            }
        });
    }

    /** Unbinds the device from the account (open API unBindDevice). */
    public void unbindDevice(DeviceUnBindData request, final ResultCallback callback) {
        // The reply body is ignored: success is only reported as true. A failure goes to onError,
        // never to onUnbindResult(false).
        call("unBindDevice", OpenApiCall.params(request.data), JsonObject.class, r -> callback.onUnbindResult(true), callback::onError);
    }

    public void deviceSdStatus(SdStatusData request, SdStatusCallback callback) {
        // Reading calls pass the mapped Response as is. Its data may be null if the reply has no
        // data field.
        call("deviceSdcardStatus", OpenApiCall.params(request.data), SdStatusData.Response.class, callback::onSdStatusLoaded, callback::onError);
    }

    public void deviceStorage(DeviceStorageData request, StorageInfoCallback callback) {
        call("deviceStorage", OpenApiCall.params(request.data), DeviceStorageData.Response.class, callback::onStorageInfoLoaded, callback::onError);
    }

    /** Formats the SD card (open API recoverSDCard). */
    public void formatSDCard(FormatSDCardData request, FormatSdCardCallback callback) {
        // The reply's result string goes to onSdCardFormatted unread by this class.
        call("recoverSDCard", OpenApiCall.params(request.data), FormatSDCardData.Response.class, callback::onSdCardFormatted, callback::onError);
    }

    public void deviceVersionList(DeviceVersionListData request, VersionListCallback callback) {
        // deviceIds is sent as one string field, as the entity holds it.
        call("deviceVersionList", OpenApiCall.params(request.data), DeviceVersionListData.Response.class, callback::onVersionListLoaded, callback::onError);
    }

    /** Installs the firmware on offer on the device. */
    public void upgradeDevice(String deviceId, UpgradeCallback callback) {
        // params(null) gives an object holding only the token, and deviceId is added to it.
        JsonObject params = OpenApiCall.params(null);
        params.addProperty("deviceId", deviceId);
        // Success is reported as true once the server accepts the call; the reply content is not
        // read.
        call("upgradeDevice", params, JsonObject.class, r -> callback.onDeviceUpdated(true), callback::onError);
    }

    public void frameReverseStatus(FrameReverseStatusData request, FrameReverseStatusCallback callback) {
        call("frameReverseStatus", OpenApiCall.params(request.data), FrameReverseStatusData.Response.class, callback::onFrameReverseStatusLoaded, callback::onError);
    }

    public void modifyFrameReverseStatus(ModifyFrameReverseStatusData request, ModifyFrameReverseCallback callback) {
        call("modifyFrameReverseStatus", OpenApiCall.params(request.data), JsonObject.class, r -> callback.onFrameReverseModified(true), callback::onError);
    }

    public void breathingLightStatus(BreathingLightStatusData request, BreathingLightStatusCallback callback) {
        call("breathingLightStatus", OpenApiCall.params(request.data), BreathingLightStatusData.Response.class, callback::onBreathingLightStatusLoaded, callback::onError);
    }

    /** Turns the status LED on or off (open API modifyBreathingLight). */
    public void modifyBreathingLightStatus(ModifyBreathingLightStatusData request, ModifyBreathingLightCallback callback) {
        call("modifyBreathingLight", OpenApiCall.params(request.data), JsonObject.class, r -> callback.onBreathingLightModified(true), callback::onError);
    }

    /** The SD recording plan of a channel (open API queryLocalRecordPlan). */
    public void localRecordPlan(LocalRecordPlanData request, RecordPlanCallback callback) {
        call("queryLocalRecordPlan", OpenApiCall.params(request.data), LocalRecordPlanData.Response.class, callback::onRecordPlanLoaded, callback::onError);
    }

    /** Sets one rule with the request's window for each day of its period list (open API setLocalRecordPlanRules). */
    public void setLocalRecordPlan(SetLocalRecordPlanData request, SetRecordPlanCallback callback) {
        // Built by hand because the request holds the days as one comma list, while the API takes
        // one rule object per day. Example: period "Monday, Tuesday" with begin 08:00:00 and end
        // 18:00:00 gives two rules, "Monday" and "Tuesday", each with the same begin and end.
        JsonObject params = OpenApiCall.params(null);
        params.addProperty("deviceId", request.data.deviceId);
        params.addProperty("channelId", request.data.channelId);
        JsonArray rules = new JsonArray();
        // The text is split on commas only, so spaces around the names are removed by the trim
        // below. An empty period yields one rule with period "". A null period throws here, before
        // any request is sent.
        for (String day : request.data.period.split(",")) {
            JsonObject rule = new JsonObject();
            rule.addProperty("period", day.trim());
            rule.addProperty("beginTime", request.data.beginTime);
            rule.addProperty("endTime", request.data.endTime);
            rules.add(rule);
        }
        params.add("rules", rules);
        // The rules array replaces the entity's period, beginTime and endTime fields, so those
        // never go out as top-level parameters.
        call("setLocalRecordPlanRules", params, JsonObject.class, r -> callback.onRecordPlanSet(true), callback::onError);
    }

    /** Motion detection parameters of a channel (open API getDeviceAlarmParam). */
    public void deviceAlarmParam(DeviceAlarmParamData request, AlarmParamCallback callback) {
        // The loaded sensitivity and threshold are handed on in the typed Response for the caller
        // to show or edit.
        call("getDeviceAlarmParam", OpenApiCall.params(request.data), DeviceAlarmParamData.Response.class, callback::onAlarmParamLoaded, callback::onError);
    }

    public void setDeviceAlarmSensitivity(SetDeviceAlarmSensitivityData request, AlarmSensitivityCallback callback) {
        call("setDeviceAlarmSensitivity", OpenApiCall.params(request.data), JsonObject.class, r -> callback.onAlarmSensitivitySet(true), callback::onError);
    }

    public void restartDevice(RestartDeviceData request, RestartDeviceCallback callback) {
        // Unlike the other setters, this passes the typed reply rather than a fixed true.
        call("restartDevice", OpenApiCall.params(request.data), RestartDeviceData.Response.class, callback::onDeviceRestarted, callback::onError);
    }

    /** Renames the device (channelId "") or one of its channels. */
    public void modifyDeviceName(DeviceModifyNameData request, ModifyNameCallback callback) {
        call("modifyDeviceName", OpenApiCall.params(request.data), JsonObject.class, r -> callback.onNameModified(true), callback::onError);
    }

    /** The time zone and DST rule of the device (open API timeZoneQueryByWeek). */
    public void queryTimeZone(TimeZoneQueryByWeekData request, TimeZoneQueryCallback callback) {
        // The DST fields come back as the server sends them: an empty string when DST is off.
        call("timeZoneQueryByWeek", OpenApiCall.params(request.data), TimeZoneQueryByWeekData.Response.class, callback::onTimeZoneQuery, callback::onError);
    }

    public void configTimeZone(TimeZoneConfigByWeekData request, TimeZoneConfigCallback callback) {
        // The reply maps to an empty ResponseData, so only the choice between success and onError
        // carries information.
        call("timeZoneConfigByWeek", OpenApiCall.params(request.data), TimeZoneConfigByWeekData.Response.class, callback::onTimeZoneConfig, callback::onError);
    }
}
