/*
 * Stand-in for an unavailable library class (com.google.b.a.a) that no registry serves. Kid reads
 * only its package name, so the class holds nothing.
 */
package com.google.b.a;

public final class a {
	private a() {
	}
}
