/*
 * Kinds of profiler events; Summary gives special handling only to DbQuery, DbQueryGroup and
 * AuthActionComposite.
 */
package com.veldevan.shop.profiler

enum class EventType {
    ScreenModelUpdate,
    AuthAction,
    AuthActionComposite,
    Http,
    DbQuery,
    DbQueryGroup,
    UpdateModel,
    UserInteraction,
    Custom
}
