package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.orch.SoundFactory;

/**
 * Stands in for the Qupai SDK's Android side of the sound mixer.
 */
public class AndroidSoundFactoryClient implements SoundFactory.SoundFactoryClient {
}
