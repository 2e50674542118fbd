/*
 * The teacher name styles that Settings.formatTeacher switches over.
 */
package com.cybenex.tame

enum class TeacherNames {
    Short, VN, VNachname, VornameN, VornameNachname, NachnameVorname
}
