package kd.bos.encrypt;

/**
 * Stand-in for the platform's encrypter. The platform's keys are not here, so it cannot decrypt:
 * it throws, and callers keep their input (their own fallback).
 */
public class Encrypter {

    public String decrypt(String text) {
        throw new UnsupportedOperationException("The stand-in has no keys to decrypt with");
    }
}
