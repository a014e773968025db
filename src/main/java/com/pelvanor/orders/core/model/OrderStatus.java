/*
 * States of an order; only ACTIVE counts as open and can expire.
 */
package com.pelvanor.orders.core.model;

public enum OrderStatus { ACTIVE, COMPLETED, EXPIRED, CANCELLED }
