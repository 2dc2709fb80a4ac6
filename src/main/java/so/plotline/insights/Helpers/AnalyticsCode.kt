/*
 * Defines four fixed codes as enum constants, with ordinals following declaration order.
 */
package so.plotline.insights.Helpers

enum class AnalyticsCode {

    PL_E_RESOURCE_LOADING_FAILED,
    PL_E_ELEMENT_NOT_VISIBLE,
    PL_E_ELIGIBILITY_FAILED,
    PL_I_VIDEO_LOADED
}
