// Stand-in: no published error_prone_annotations holds this marker annotation.
package com.google.errorprone.annotations;

public @interface ResultIgnorabilityUnspecified {}
