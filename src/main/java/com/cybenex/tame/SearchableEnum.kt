/*
 * Lists the four searchable kinds and maps each one to the Fields entry of the same name.
 */
package com.cybenex.tame

enum class SearchableEnum {
    Student, Teacher, Room, Clazz;
    fun asField() = when(this){
        Student -> Fields.Student
        Teacher -> Fields.Teacher
        Room -> Fields.Room
        Clazz -> Fields.Clazz
    }
}
