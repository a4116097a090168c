package net.beltaza.moddetector;

/** What we remember about one client - including those that are not online. */
record ClientRecord(String name, String brand, String mods, String channels, long seen) {}
