.class public Lr/tiny/Tiny;
.super Ljava/lang/Object;

.method public static hello()Ljava/lang/String;
    .registers 1
    const-string v0, "hello"
    return-object v0
.end method
