/*
 * Declares an empty final class with no fields or methods.
 */
package com.lantaza.asoftmurmur;

public final class Broadcaster$$ExternalSyntheticBackport0 {
}
