package com.pelvanor.orders.core.model;

import java.util.UUID;

/** The part of a player the service needs: an id and a name to show. */
public record Actor(UUID id, String name) {}
