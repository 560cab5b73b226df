/*
 * Declares no fields, so an instance carries no data beyond its type.
 */
package io.snappy.snappyrewards.model;

public class MobileLoginResponse {

}
