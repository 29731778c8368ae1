/*
 * Exposes opening and closing of dialog pages on top of nativeOpenDialogPage and
 * nativeCloseDialogPage. Each call hands the native function a success handler and a failure
 * handler. Those handlers build a result object and pass it to the caller's success or fail
 * callback, then to complete. The ByJs functions take the untyped JSON option objects, copy their
 * data fields into typed options and wrap each callback so results reach the JSON object's own
 * callbacks. Opening returns the page produced by the native call.
 */
package uts.sdk.modules.DCloudUniDialogPage

import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uniapp.extapi.nativeCloseDialogPage
import io.dcloud.uniapp.extapi.nativeOpenDialogPage
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.Map

/**
 * With null options the handlers still build results, but no callback is invoked.
 */
val closeDialogPage: (options: CloseDialogPageOptions?) -> Unit = {

        options: CloseDialogPageOptions? ->
    nativeCloseDialogPage(
        options,
        {
            closeDialogPageSuccess(
                options)
        },
        {
            err: Map<String, Any?> ->
            closeDialogPageFailure(
                options,
                err)
        })
};

/**
 * The success result carries no fields; complete receives the same object after success.
 */
private fun closeDialogPageSuccess(options: CloseDialogPageOptions?) {
    val res: AsyncApiSuccessResult = CloseDialogPageSuccessImpl();
    options?.success?.invoke(res);
    options?.complete?.invoke(res);
}

private fun closeDialogPageFailure(options: CloseDialogPageOptions?, err: Map<String, Any?>) {
    // A missing or non-string errMsg makes this cast throw, so neither fail nor complete is
    // invoked.
    val errMsg = err.get("errMsg") as String;
    val res: CloseDialogPageFail = CloseDialogPageFailImpl(
        errMsg = errMsg
    )
    options?.fail?.invoke(res);
    options?.complete?.invoke(res);
};

/**
 * Unlike closing, options are required here, and the native result is cast to UniPage and
 * returned.
 */
val openDialogPage: (options: OpenDialogPageOptions) -> UniPage = {

        options: OpenDialogPageOptions ->
    nativeOpenDialogPage(
        options,
        {
            openDialogPageSuccess(
                options)
        },
        {
            err: Map<String, Any?> ->
            openDialogPageFailure(
                options,
                err)
        }) as UniPage
};

private fun openDialogPageSuccess(options: OpenDialogPageOptions) {
    val res: OpenDialogPageSuccess = OpenDialogPageSuccessImpl();
    options.success?.invoke(res);
    options.complete?.invoke(res);
}

/**
 * Builds one fail result from errMsg and passes that same object to fail, then to complete.
 */
private fun openDialogPageFailure(options: OpenDialogPageOptions, err: Map<String, Any?>) {
    val errMsg = err.get("errMsg") as String;
    val res: OpenDialogPageFail = OpenDialogPageFailImpl(
        errMsg = errMsg
    )
    options.fail?.invoke(res);
    options.complete?.invoke(res);
}

/**
 * Null options become null typed options. Otherwise each wrapped callback forwards to the matching
 * JSON field; if that field is null, the call is skipped.
 */
fun closeDialogPageByJs(options: CloseDialogPageOptionsJSONObject?) {
    closeDialogPage(
        if (options != null) CloseDialogPageOptions(
            dialogPage = options.dialogPage,
            animationType = options.animationType,
            animationDuration = options.animationDuration,
            success = {
                res: AsyncApiSuccessResult ->
                closeDialogPageByJsSuccess(
                    options,
                    res)
            },
            fail = {
                err: CloseDialogPageFail ->
                closeDialogPageByJsFail(
                    options,
                    err)
            },
            complete = {
                res: AsyncApiResult ->
                closeDialogPageByJsComplete(
                    options,
                    res)
            }
        ) else null);
}

/**
 * These three forwarders let the typed callbacks reach the JSON object's UTSCallback fields.
 */
private fun closeDialogPageByJsSuccess(options: CloseDialogPageOptionsJSONObject, res: AsyncApiSuccessResult) {
    options.success?.invoke(res);
}

private fun closeDialogPageByJsFail(options: CloseDialogPageOptionsJSONObject, err: CloseDialogPageFail) {
    options.fail?.invoke(err);
}

private fun closeDialogPageByJsComplete(options: CloseDialogPageOptionsJSONObject, res: AsyncApiResult) {
    options.complete?.invoke(res);
}

/**
 * url is lateinit, so reading it here throws if the JSON object never had it assigned.
 */
fun openDialogPageByJs(options: OpenDialogPageOptionsJSONObject): UniPage {
    return openDialogPage(
        OpenDialogPageOptions(
            url = options.url,
            animationType = options.animationType,
            animationDuration = options.animationDuration,
            disableEscBack = options.disableEscBack,
            parentPage = options.parentPage,
            triggerParentHide = options.triggerParentHide,
            success = {
                res: OpenDialogPageSuccess ->
                openDialogPageByJsSuccess(
                    options,
                    res)
            },
            fail = {
                err: OpenDialogPageFail ->
                openDialogPageByJsFail(
                    options,
                    err)
            },
            complete = {
                res: AsyncApiResult ->
                openDialogPageByJsComplete(
                    options,
                    res)
            }
        )
    );
}

private fun openDialogPageByJsSuccess(options: OpenDialogPageOptionsJSONObject, success: OpenDialogPageSuccess) {
    options.success?.invoke(success);
}

private fun openDialogPageByJsFail(options: OpenDialogPageOptionsJSONObject, fail: OpenDialogPageFail) {
    options.fail?.invoke(fail);
}

private fun openDialogPageByJsComplete(options: OpenDialogPageOptionsJSONObject, result: AsyncApiResult) {
    options.complete?.invoke(result);
}
