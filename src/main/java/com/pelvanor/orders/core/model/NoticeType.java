package com.pelvanor.orders.core.model;

/** The kind of message kept for an offline player. */
public enum NoticeType { DELIVERY, EXPIRED }
