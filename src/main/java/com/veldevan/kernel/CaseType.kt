/*
 * Names three text casing styles: display, camel and snake.
 */
package com.veldevan.kernel

enum class CaseType {
    displayCase,
    camelCase,
    snakeCase
}
