/*
 * Plain mutable holder carrying one non-null corpId string.
 */
package io.snappy.snappyrewards.model

class EnterpriseMembershipREST {
    var corpId: String = ""
}
