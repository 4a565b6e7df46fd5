package model

/** An item kept in a store (store.ItemStore). */
interface Item
