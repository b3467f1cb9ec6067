package ru.talvatia.client;

/**
 * Empty abstract class with no members or behaviour of its own.
 */
public abstract class NativeUpdateInstaller$$ExternalSyntheticApiModelOutline5 {
}
