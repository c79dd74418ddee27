/*
 * Stand-in for a part of the device's biometric prompt: Robolectric's ShadowBiometricPrompt plays
 * the user's finger, but its success hands back no CryptoObject. A device hands back the one
 * that the prompt was given, and this shadow does the same. Registered in robolectric.properties.
 */
package device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric applies this shadow only when a test runs at API level 35 or above; at lower levels
 * the plain ShadowBiometricPrompt handles authenticate.
 */
@Implements(value = BiometricPrompt.class, minSdk = 35)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {

  @Implementation
  @Override
  protected void authenticate(final BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, final BiometricPrompt.AuthenticationCallback callback) {
    super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationError(int errorCode, CharSequence errString) {
        callback.onAuthenticationError(errorCode, errString);
      }

      @Override
      public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        callback.onAuthenticationHelp(helpCode, helpString);
      }

      @Override
      public void onAuthenticationFailed() {
        callback.onAuthenticationFailed();
      }

      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
            BiometricPrompt.AuthenticationResult.class,
            ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
            ClassParameter.from(int.class, result.getAuthenticationType())));
      }
    });
  }
}
