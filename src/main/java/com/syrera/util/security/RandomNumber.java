package com.syrera.util.security;

import java.security.SecureRandom;

/**
 * A java.util.Random that draws from a secure source.
 */
public class RandomNumber extends SecureRandom {
}
