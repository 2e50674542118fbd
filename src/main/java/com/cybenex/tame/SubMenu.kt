/*
 * Plain enum of five sub-menu values, with no data or behaviour attached.
 */
package com.cybenex.tame

enum class SubMenu {
    MAIN,
    UPDATE,
    SUBJECT,
    TEACHERNAME,
    DEFAULTSTUDENT
}
