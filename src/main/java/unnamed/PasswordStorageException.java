/*
 * IllegalStateException with a fixed Korean message asking for the password again.
 */
package unnamed;

public final class PasswordStorageException extends IllegalStateException {
    public PasswordStorageException() {
        super("기기에 비밀번호를 저장할 수 없습니다. 다시 입력해 주세요.");
    }
}
