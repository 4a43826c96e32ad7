package com.quavador.api; parcelable SipCallSession;
