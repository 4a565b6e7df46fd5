package ru.rustore.sdk.billingclient.k1

/** The billing value AppDependenciesProvider's billing provider gives; nothing calls a member of it. */
interface a_2
